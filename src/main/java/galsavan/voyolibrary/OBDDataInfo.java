/*
 * Holds one snapshot of vehicle OBD readings, filled either from a server JSON object or from a
 * list of live serial values decoded through OBDParseHelper. The JSON constructor maps each key
 * straight to a field, while parseLiveData reads fixed offsets, scales them and stores most
 * readings as text. OBDDataControls builds an instance with the list constructor and later
 * refreshes that same instance through parseLiveData with old values preserved. Cell connectivity
 * is not read from either source but derived from the registered VoyoDevice's state.
 */
package galsavan.voyolibrary;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import galsavan.voyolibrary.Bluetooth.OBDParseHelper;
import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Helpers.MyLog;

/**
 * Data Structure class for storing OBD data info
 */
public class OBDDataInfo {

    public static final String TAG = "OBDDataInfo";

    //Our Local Information
    public int obdSerial = 0;
    /**
     * Numeric readings start at 0.0, but either parse path can set them to null, so callers must
     * check before unboxing.
     */
    public Double ambientAirTemp = 0.0;
    public Double batteryVoltage = 0.0;
    /**
     * String readings start empty; the JSON path stores null for a null or missing key, and the
     * live path stores the text form of the scaled number.
     */
    public String fuelLevel = "";
    public String odometer = "";
    public String oilLife = "";
    public String leftFrontPressure = "";
    public String rightFrontPressure = "";
    public String leftRearPressure = "";
    public String rightRearPressure = "";
    public boolean cellConnected = false;
    /**
     * Stays null until a parse path sets it.
     */
    public Long time;

    //Creates a new OBD data info from live data values
    public OBDDataInfo(ArrayList<Integer> serialValues, int deviceId){
        // Passing false means every field takes whatever the helper returns, since there are no
        // earlier values to fall back on.
        parseLiveData(serialValues, deviceId, false);
    }

    //Create from JSON object
    public OBDDataInfo(JSONObject obj){
        // org.json's isNull is true both for a missing key and for an explicit JSON null, so each
        // field is guarded against both; a JSONException partway leaves the fields already
        // assigned set and the rest at their defaults, and is only printed.
        try {
            MyLog.i(TAG, obj.toString());

            // A missing serial becomes 0 rather than null because the field is a primitive int.
            obdSerial = obj.isNull("obd_serial") ? 0 : obj.getInt("obd_serial");
            ambientAirTemp = obj.isNull("ambient_air_temp") ? null : obj.getDouble("ambient_air_temp");
            batteryVoltage = obj.isNull("battery_voltage") ? null : obj.getDouble("battery_voltage");
            fuelLevel = obj.isNull("fuel_level") ? null : obj.getString("fuel_level");
            odometer = obj.isNull("odometer") ? null : obj.getString("odometer");
            oilLife = obj.isNull("oil_life") ? null : obj.getString("oil_life");
            leftFrontPressure = obj.isNull("lft_pressure") ? null : obj.getString("lft_pressure");
            rightFrontPressure = obj.isNull("rft_pressure") ? null : obj.getString("rft_pressure");
            leftRearPressure = obj.isNull("lrt_pressure") ? null : obj.getString("lrt_pressure");
            rightRearPressure = obj.isNull("rrt_pressure") ? null : obj.getString("rrt_pressure");
            // A missing or null cellConnected reads as false, and the short-circuit keeps
            // getBoolean from being called on an absent key.
            cellConnected = !obj.isNull("cellConnected") && obj.getBoolean("cellConnected");
            time = obj.isNull("time")? null : obj.getLong("time");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always overwrites obdSerial with the given device id. With preserveOldValues true, each
     * reading is replaced only when the helper returns non-null, otherwise the previous value is
     * kept and a warning logged; with false, each result is stored as returned.
     */
    public void parseLiveData(ArrayList<Integer> serialValues, int deviceId, boolean preserveOldValues){
        this.obdSerial = deviceId;
        OBDParseHelper parseHelper = new OBDParseHelper(serialValues);

        if (preserveOldValues) {
            Double newVal;
            // Each reading sits at a fixed offset in the serial list and the second argument is
            // the scale applied to the raw value; both branches use the same offsets and scales,
            // so a change to one must be made in the other.
            if ((newVal = parseHelper.double16(4, .01)) != null) {
                ambientAirTemp = newVal;
            } else {
                MyLog.w(TAG, "ignore ambient air temp, curr val is " + (ambientAirTemp != null? ambientAirTemp: "(null)") );
            }

            if ((newVal = parseHelper.double16(6, .01)) != null) {
                batteryVoltage = newVal;
            } else {
                MyLog.w(TAG, "ignore battery voltage, curr val is " + (batteryVoltage != null? batteryVoltage : "(null)"));
            }
            if ((newVal = parseHelper.udouble16(8, 0.0015259254737998596)) != null) {
                fuelLevel = String.valueOf(newVal);
            } else {
                MyLog.w(TAG, "ignore fuel level, curr val is " + (fuelLevel != null? fuelLevel : "(null)"));
            }
            if ((newVal = parseHelper.udouble16(10, 0.0015259254737998596)) != null) {
                oilLife = String.valueOf(newVal);
            } else {
                MyLog.w(TAG, "ignore oil life, curr val is " + (oilLife != null? oilLife : "(null)"));
            }
            // The odometer is the only 32-bit read, taking the slot that starts at 12, which is
            // why the tire pressures begin at 16 rather than 14.
            if ((newVal = parseHelper.udouble32(12, 1d/1000)) != null) {
                odometer = String.valueOf(newVal);
            } else {
                MyLog.w(TAG, "ignore odometer, curr val is " + (odometer != null? odometer : "(null)"));
            }
            if ((newVal = parseHelper.udouble16(16, 0.01)) != null) {
                leftFrontPressure = String.valueOf(newVal);
            } else {
                MyLog.w(TAG, "ignore left front tire, curr val is " + (leftFrontPressure != null? leftFrontPressure : "(null)"));
            }
            if ((newVal = parseHelper.udouble16(18, 0.01)) != null) {
                rightFrontPressure = String.valueOf(newVal);
            } else {
                MyLog.w(TAG, "ignore right front tire, curr val is " + (rightFrontPressure != null? rightFrontPressure : "(null)"));
            }
            if ((newVal = parseHelper.udouble16(20, 0.01)) != null) {
                leftRearPressure = String.valueOf(newVal);
            } else {
                MyLog.w(TAG, "ignore left rear tire, curr val is " + (leftRearPressure != null? leftRearPressure : "(null)"));
            }
            if ((newVal = parseHelper.udouble16(22, 0.01)) != null) {
                rightRearPressure = String.valueOf(newVal);
            } else {
                MyLog.w(TAG, "ignore right rear tire curr val is " + (rightRearPressure != null? rightRearPressure : "(null)"));
            }
        } else {
            // String.valueOf on a null Double yields the text "null", so in this branch a missing
            // string reading becomes that literal rather than a null reference, while the two
            // Double fields can become real nulls.
            ambientAirTemp = parseHelper.double16(4, .01);
            batteryVoltage = parseHelper.double16(6, .01);
            fuelLevel = String.valueOf(parseHelper.udouble16(8, 0.0015259254737998596));
            oilLife = String.valueOf(parseHelper.udouble16(10, 0.0015259254737998596));
            odometer = String.valueOf(parseHelper.udouble32(12, 1d/1000));
            leftFrontPressure = String.valueOf(parseHelper.udouble16(16, 0.01));
            rightFrontPressure = String.valueOf(parseHelper.udouble16(18, 0.01));
            leftRearPressure = String.valueOf(parseHelper.udouble16(20, 0.01));
            rightRearPressure = String.valueOf(parseHelper.udouble16(22, 0.01));
        }
        // Read outside the branch, so the timestamp is replaced on every call whatever
        // preserveOldValues says.
        time = parseHelper.u64(24);
        // The lookup uses obdSerial, just set to deviceId; an id with no registered device gives
        // cellConnected false.
        VoyoDevice device = VoyoDevice.getDevice(obdSerial);
        // True only for a cellular device whose connection state is anything other than CONNECTED;
        // the flag is recomputed on each call rather than preserved.
        cellConnected = device != null && device.isCellular() && device.getConnectionState() != ConnectionState.CONNECTED;
        MyLog.v(TAG, "live data cell connected is " + cellConnected);
        MyLog.v(TAG, "life info reports " + toString());
    }


    /**
     * Getter names follow the JSON keys read by the JSONObject constructor rather than the field
     * names.
     */
    public Double getAmbient_air_temp() {
        return ambientAirTemp;
    }

    public Double getBattery_voltage() {
        return batteryVoltage;
    }

    public String getFuel_level() {
        return fuelLevel;
    }

    public String getOdometer() {
        return odometer;
    }

    public String getOil_life() {
        return oilLife;
    }

    public String getLft_pressure() {
        return leftFrontPressure;
    }

    public String getLrt_pressure() {
        return leftRearPressure;
    }

    public String getRft_pressure() {
        return rightFrontPressure;
    }

    public String getRrt_pressure() {
        return rightRearPressure;
    }

    /**
     * Returns the flag as last stored; OBDDataControls.isCellConnected also requires the info to
     * be under a minute old.
     */
    public boolean isCell_connected() {
        return cellConnected;
    }

    public Long getTime() {
        return time;
    }

    public int getObd_Serial() {
        return obdSerial;
    }


    @Override
    public String toString() {
        // Null fields print as "(null)"; time and cellConnected are left out of the text.
        return "obd_serial: " + obdSerial
                + ", ambient_air_temp: " + (ambientAirTemp != null? ambientAirTemp : "(null)")
                + ", battery_voltage: " + ((batteryVoltage != null) ? batteryVoltage : "(null)")
                + ", fuel_level: " + (fuelLevel != null? fuelLevel : "(null)")
                + ", odometer: " + (odometer != null? odometer : "(null)")
                + ", oil_life: " + (oilLife != null? oilLife : "(null)")
                + ", lft_pressure" + (leftFrontPressure != null? leftFrontPressure : "(null)")
                + ", rft_pressure: " + (rightFrontPressure != null? rightFrontPressure : "(null)")
                + ", lrt_pressure: " + (leftRearPressure != null? leftRearPressure : "(null)")
                + ", rrt_pressure: " + (rightRearPressure != null? rightRearPressure : "(null)");
    }
}
