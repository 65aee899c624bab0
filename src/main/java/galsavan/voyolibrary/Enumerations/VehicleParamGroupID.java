/*
 * Enumerates the vehicle parameter groups, each with a group code from 0x0 to 0x1C and a
 * description that toString returns. fromID looks a code up and getID returns it, so the two
 * convert in both directions.
 */
package galsavan.voyolibrary.Enumerations;

public enum VehicleParamGroupID {

    NULL(0x0, "Null"),
    GPS_DATA(0x1, "GPS_Data"),
    DOORS_PANELS(0x2, "Doors_Panels"),
    LIGHTS_WIPERS(0x3, "Lights_Wipers"),
    OCCUPANT_SAFETY(0x4, "Occupant_Safety"),
    KEY_TRANSMISSION(0x5, "Key_Transmission"),

    VHS_RPM_ECON(0x6, "Speed_RPM_Economy"),
    PEDAL_STEERING(0x7, "Pedals_Steering"),
    ENVIRONMENTAL(0x8, "Environmental"),
    TIRE_PRESSURE(0x9, "Tire_Pressure"),
    BATT_FUELLEVEL_OILPRESS(0xA, "Battery_Fuel_Oil"),

    ODOMETER(0xB, "Odometer"),
    DYNAMIC_SYSTEMS(0xC, "Dynamic_Systems"),
    RADIO(0xD, "Radio"),
    CLIMATE_SYSTEMS(0xE, "Climate_Systems"),
    ACCELEROMETER(0xF, "Accelerometer"),

    DTC(0x10, "DTCs"),
    VIN(0x11, "VIN"),
    START_STOP_USAGE(0x12, "Start_Stop_Usage"),
    SERIAL(0x13, "Serial"),
    CONNECTED_USERS(0x14, "Connected_Users"),

    TIMESTAMP(0x15, "Timestamp"),
    FIRMWARE_VERSION(0x16, "Firmware_Version"),
    OVERSPEED(0x17, "Overspeed"),
    OBD_STATUS(0x18, "OBD_Status"),
    TRIP_COUNTER(0x19, "Trip_Counter"),

    ACCELEROMETER_20HZ(0x1A, "20Hz_Accelerometer"),
    SATELLITE_LIST(0x1B, "Satellite_List"),
    PARAM_EVER_RECEIVED(0x1C, "Param_Ever_Received"),






;

    /**
     * Codes are distinct across constants, so the search in fromID finds at most one match.
     */
    public final int groupCode;
    public final String description;

    VehicleParamGroupID(int _groupCode, String _description) {
        this.groupCode = _groupCode;
        this.description = _description;
    }

    /**
     * Searches values() in declaration order and returns the first constant with a matching code.
     */
    public static VehicleParamGroupID fromID (int _id){
        for (VehicleParamGroupID x : VehicleParamGroupID.values())
            if (x.groupCode == _id)
                return x;
        // An unknown code, such as 0x1D, returns the NULL constant rather than null, so callers
        // always get a usable value; the result is the same as for code 0.
        return NULL;
    }

    public int getID(){
        return this.groupCode;
    }

    public String toString(){
        return this.description;
    }

}
