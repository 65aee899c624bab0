/*
 * Decodes binary vehicle parameter group messages into VehicleParameterGroup objects. A message
 * passes through a length check, a source-bus check and header validation, and then the bytes
 * after the three-byte header are wrapped in an OBDParseHelper. The group ID selects a switch
 * branch that reads fixed payload offsets into a list of VehicleParameter values and, in most
 * branches, an optional timestamp. Across calls the instance keeps the newest timestamp seen in
 * lastTimestamp, so a group whose timestamp is older than an earlier one is returned marked stale.
 * Unsupported, unknown or malformed messages produce null rather than an exception.
 */
package app.store.vehicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import galsavan.voyolibrary.Bluetooth.OBDParseHelper;
import galsavan.voyolibrary.Enumerations.AutoKeyState;
import galsavan.voyolibrary.Enumerations.VehicleParamGroupID;
import galsavan.voyolibrary.Enumerations.VehicleParamID;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.VehicleParameter;
import galsavan.voyolibrary.VehicleParameterGroup;

public class ParamGroupParser {
    /**
     * Log tag shared by every MyLog call in this parser.
     */
    public static final String LOG_TAG = "b";

    /**
     * Newest non-null group timestamp returned so far; it starts null, is only moved forward by
     * parseParamGroup, and is the reference for the stale flag.
     */
    public GregorianCalendar lastTimestamp = null;

    /**
     * Checks the header of a full message and returns null when it is valid, or an error text
     * otherwise. Callers must pass at least three bytes, which parseParamGroup checks before
     * calling.
     */
    public static String validateHeader(byte[] bytes) {
        // The declared payload length is read as a signed byte and excludes the bus, length and ID
        // bytes; for example a 10-byte message must carry 7 here.
        int length = bytes[1];
        // Verify payload length
        if (length + 3 != (byte) bytes.length) {
            return "Invalid length: " + (length + 3) + " != " + bytes.length;
        }
        byte id = bytes[2];
        // Verify ID byte
        if (id < 1 || id > 28) {
            return "Unrecognized ID byte: " + bytes[2];
        }

        return null;
    }

    /**
     * Returns the decoded group, or null when the message is too short, from another bus, fails
     * header validation, or has an unsupported or unimplemented group ID. Successful calls that
     * carry a timestamp can advance lastTimestamp.
     */
    public VehicleParameterGroup parseParamGroup(byte[] bytes) {
        // Need at least the bus, length and ID bytes
        if (bytes.length < 3) {
            MyLog.d(LOG_TAG, "Length too short: " + bytes.length);
            return null; // Invalid length
        }
        MyLog.v(LOG_TAG, "ServerConnect parseBytes x80_msg bus is " + bytes[0]);
        // Verify source bus
        if (bytes[0] != (byte) 0x80) {
            return null;
        }
        String validateErr;
        if ((validateErr = validateHeader(bytes)) != null) {
            MyLog.v(LOG_TAG, validateErr);
            return null;
        }
        byte id = bytes[2];
        // All remaining bytes in message in payload
        byte[] payload = Arrays.copyOfRange(bytes, 3, bytes.length);
        OBDParseHelper oph = new OBDParseHelper(payload);
        // validateHeader has already limited the ID to 1 through 28 before this lookup.
        VehicleParamGroupID groupID = VehicleParamGroupID.fromID(id);
        GregorianCalendar timestamp = null;
        ArrayList<VehicleParameter> params = new ArrayList<>();
        switch (groupID) {
            case GPS_DATA:
                {
                    // GPS is the one group whose timestamp sits at the start of the payload, so
                    // the position fields follow from offset 4.
                    timestamp = oph.timestamp(0);
                    params.add(new VehicleParameter(VehicleParamID.GPS_PDOP, oph.ufloat8(4, 0.1)));
                    params.add(new VehicleParameter(VehicleParamID.GPS_LATITUDE, oph.float32(5, 1e-06)));
                    params.add(new VehicleParameter(VehicleParamID.GPS_LONGITUDE, oph.float32(9, 1e-06)));
                    params.add(new VehicleParameter(VehicleParamID.GPS_SPEED, oph.u8(13)));
                    // Heading is sent in units of 2 degrees
                    Integer heading = oph.u8(14);
                    // The null check keeps a missing byte as null; otherwise a raw 45 becomes 90
                    // degrees.
                    if (heading != null) heading = heading * 2;
                    params.add(new VehicleParameter(VehicleParamID.GPS_HEADING, heading));
                    params.add(new VehicleParameter(VehicleParamID.GPS_ALTITUDE, oph.s16(15)));
                    // Upper 2 bits: fix mode, lower 6 bits: satellite count
                    Integer fixBits = oph.u8(17);
                    // For example a byte of 0xC7 gives fix mode 3 from its top two bits and 7
                    // satellites from its low six bits.
                    Integer fixMode = (fixBits != null) ? (fixBits >> 6) & 3 : null;
                    Integer satellites = (fixBits != null) ? fixBits & 0x3f : null;
                    params.add(new VehicleParameter(VehicleParamID.GPS_FIX_MODE, fixMode));
                    params.add(new VehicleParameter(VehicleParamID.GPS_SATELLITES, satellites));
                    Integer hdopBits = oph.u8(18);
                    // Only the low 7 bits are scaled, so the top bit is ignored; a byte of 0x8F
                    // gives 15 * 0.1 = 1.5.
                    Float hdop = (hdopBits != null) ? (float) ((hdopBits & 0x7f) * 0.1) : null;
                    params.add(new VehicleParameter(VehicleParamID.GPS_HDOP, hdop));
                    params.add(new VehicleParameter(VehicleParamID.GPS_VDOP, oph.ufloat8(19, 0.1)));
                }
                break;
            case DOORS_PANELS:
                // Each call names a payload byte, a bit offset and a mask, so bytes 0 to 3 each
                // pack door, lock and window 2-bit fields for one door at offsets 4, 2 and 0.
                params.add(new VehicleParameter(VehicleParamID.LOCK_CONTROLS, oph.getEnum(0, 6, 3, VehicleParameter.Control.class)));
                params.add(new VehicleParameter(VehicleParamID.DRIVER_DOOR, oph.getEnum(0, 4, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.DRIVER_LOCK, oph.getEnum(0, 2, 3, VehicleParameter.Lock.class)));
                params.add(new VehicleParameter(VehicleParamID.DRIVER_WINDOW, oph.getEnum(0, 0, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.PASS_DOOR, oph.getEnum(1, 4, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.PASS_LOCK, oph.getEnum(1, 2, 3, VehicleParameter.Lock.class)));
                params.add(new VehicleParameter(VehicleParamID.PASS_WINDOW, oph.getEnum(1, 0, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.RL_DOOR, oph.getEnum(2, 4, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.RL_LOCK, oph.getEnum(2, 2, 3, VehicleParameter.Lock.class)));
                params.add(new VehicleParameter(VehicleParamID.RL_WINDOW, oph.getEnum(2, 0, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.RR_DOOR, oph.getEnum(3, 4, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.RR_LOCK, oph.getEnum(3, 2, 3, VehicleParameter.Lock.class)));
                params.add(new VehicleParameter(VehicleParamID.RR_WINDOW, oph.getEnum(3, 0, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.ANY_DOOR, oph.getEnum(4, 4, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.ANY_WINDOW, oph.getEnum(4, 0, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.TRUNK_CONTROL, oph.getEnum(5, 6, 3, VehicleParameter.Control.class)));
                params.add(new VehicleParameter(VehicleParamID.TRUNK, oph.getEnum(5, 4, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.TRUNK_LOCK, oph.getEnum(5, 2, 3, VehicleParameter.Lock.class)));
                params.add(new VehicleParameter(VehicleParamID.TRUNK_WINDOW, oph.getEnum(5, 0, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.HOOD, oph.getEnum(6, 4, 3, VehicleParameter.Door.class)));
                params.add(new VehicleParameter(VehicleParamID.ALARM, oph.getEnum(6, 0, 3, VehicleParameter.System.class)));
                params.add(new VehicleParameter(VehicleParamID.HORN, oph.getEnum(7, 4, 3, VehicleParameter.OnOff.class)));
                params.add(new VehicleParameter(VehicleParamID.CONTROLS_PERMITTED, oph.flag(7, 6)));
                // Unlike the 2-bit fields around it, the sleeping state uses a 1-bit mask at
                // offset 3 of byte 7.
                params.add(new VehicleParameter(VehicleParamID.VEHICLE_SLEEPING, oph.getEnum(7, 3, 1, VehicleParameter.OnOff.class)));
                params.add(new VehicleParameter(VehicleParamID.AUTOKEY_ENABLED, oph.bit(8, 1, false)));
                params.add(new VehicleParameter(VehicleParamID.IMMOBILIZED, oph.bit(8, 5, true)));
                // Byte 8 is read again as a whole so its top two bits can be mapped to an
                // AutoKeyState without the helper's enum lookup.
                Integer byte8 = oph.u8(8);
                if (byte8 != null) {
                    AutoKeyState state = null;
                    // Shifting the unsigned byte by 6 leaves 0 to 3; for example 0x80 gives 2,
                    // ENABLED_UNLOCKED, and 3 leaves the state null.
                    Integer akbits = byte8 >> 6;
                    state = ((akbits == 0) ? AutoKeyState.DISABLED :
                            ((akbits == 1) ? AutoKeyState.ENABLED_LOCKED :
                                    ((akbits == 2) ? AutoKeyState.ENABLED_UNLOCKED : null)));
                    // AUTOKEY_STATE is added only when byte 8 exists, so shorter payloads yield a
                    // list without it.
                    params.add(new VehicleParameter(VehicleParamID.AUTOKEY_STATE, state));
                }
                // The timestamp is read only from payloads long enough to carry it; each group
                // below uses its own minimum length for this.
                if (payload.length >= 13) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case LIGHTS_WIPERS:
                params.add(new VehicleParameter(VehicleParamID.HAZARDS, oph.getEnum(0, 4, 3, VehicleParameter.OnOff.class)));
                params.add(new VehicleParameter(VehicleParamID.TURN_SIGNAL_LEFT, oph.getEnum(0, 1, 1, VehicleParameter.TurnSignalLeft.class)));
                params.add(new VehicleParameter(VehicleParamID.TURN_SIGNAL_RIGHT, oph.getEnum(0, 0, 1, VehicleParameter.TurnSignalRight.class)));
                params.add(new VehicleParameter(VehicleParamID.FOG_LIGHTS, oph.getEnum(1, 6, 3, VehicleParameter.OnOff.class)));
                params.add(new VehicleParameter(VehicleParamID.HEADLIGHT_SWITCH, oph.getEnum(1, 3, 7, VehicleParameter.HeadLightSwitch.class)));
                params.add(new VehicleParameter(VehicleParamID.HEADLIGHTS, oph.getEnum(1, 0, 7, VehicleParameter.HeadLights.class)));
                {
                    Integer wiperSpeed = null;
                    // Reads the raw byte directly, guarded by its own length check because it does
                    // not go through the helper.
                    if (payload.length >= 3) {
                        // The mask keeps bits 3 to 7 of the byte and drops the sign extension from
                        // the signed shift; 0x28 gives speed 5 and 0xF8 gives 0x1F.
                        wiperSpeed = (payload[2] >> 3) & 0x1F;
                        // The all-ones value 0x1F is reported as no reading.
                        if (wiperSpeed == 0x1F) wiperSpeed = null;
                    }
                    params.add(new VehicleParameter(VehicleParamID.WIPERS_SPEED, wiperSpeed));
                }
                params.add(new VehicleParameter(VehicleParamID.WIPERS_STATE, oph.getEnum(2, 0, 7, VehicleParameter.WipersState.class)));
                // The interior light byte is optional and its parameter is only added when
                // present.
                if (payload.length >= 4) {
                    params.add(new VehicleParameter(VehicleParamID.INTERIOR_LIGHT, oph.getEnum(3, 0, 7, VehicleParameter.InteriorLight.class)));
                }
                if (payload.length >= 8) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case OCCUPANT_SAFETY:
                params.add(new VehicleParameter(VehicleParamID.DRIVER_OCCUPANT, oph.getEnum(0, 6, 3, VehicleParameter.Seat.class)));
                params.add(new VehicleParameter(VehicleParamID.DRIVER_SEATBELT, oph.getEnum(0, 4, 3, VehicleParameter.SeatBelt.class)));
                params.add(new VehicleParameter(VehicleParamID.PASS_OCCUPANT, oph.getEnum(0, 2, 3, VehicleParameter.Seat.class)));
                params.add(new VehicleParameter(VehicleParamID.PASS_SEATBELT, oph.getEnum(0, 0, 3, VehicleParameter.SeatBelt.class)));
                params.add(new VehicleParameter(VehicleParamID.RL_OCCUPANT, oph.getEnum(1, 6, 3, VehicleParameter.Seat.class)));
                params.add(new VehicleParameter(VehicleParamID.RL_SEATBELT, oph.getEnum(1, 4, 3, VehicleParameter.SeatBelt.class)));
                params.add(new VehicleParameter(VehicleParamID.RR_OCCUPANT, oph.getEnum(1, 2, 3, VehicleParameter.Seat.class)));
                params.add(new VehicleParameter(VehicleParamID.RR_SEATBELT, oph.getEnum(1, 0, 3, VehicleParameter.SeatBelt.class)));
                // The impact and airbag fields use 4-bit masks, two per byte at offsets 4 and 0.
                params.add(new VehicleParameter(VehicleParamID.IMPACT, oph.getEnum(2, 0, 0xF, VehicleParameter.Impact.class)));
                params.add(new VehicleParameter(VehicleParamID.DRIVER_AIRBAG, oph.getEnum(3, 4, 0xF, VehicleParameter.Airbag.class)));
                params.add(new VehicleParameter(VehicleParamID.PASS_AIRBAG, oph.getEnum(3, 0, 0xF, VehicleParameter.Airbag.class)));
                params.add(new VehicleParameter(VehicleParamID.RL_AIRBAG, oph.getEnum(4, 4, 0xF, VehicleParameter.Airbag.class)));
                params.add(new VehicleParameter(VehicleParamID.RR_AIRBAG, oph.getEnum(4, 0, 0xF, VehicleParameter.Airbag.class)));
                params.add(new VehicleParameter(VehicleParamID.DRIVER_SC_AIRBAG, oph.getEnum(5, 4, 0xF, VehicleParameter.Airbag.class)));
                params.add(new VehicleParameter(VehicleParamID.PASS_SC_AIRBAG, oph.getEnum(5, 0, 0xF, VehicleParameter.Airbag.class)));
                params.add(new VehicleParameter(VehicleParamID.RL_SC_AIRBAG, oph.getEnum(6, 4, 0xF, VehicleParameter.Airbag.class)));
                params.add(new VehicleParameter(VehicleParamID.RR_SC_AIRBAG, oph.getEnum(6, 0, 0xF, VehicleParameter.Airbag.class)));
                if (payload.length >= 11) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case KEY_TRANSMISSION:
                // Byte 0 holds a 3-bit key position at offset 4 and two 2-bit fields below it.
                params.add(new VehicleParameter(VehicleParamID.KEY_POSITION, oph.getEnum(0, 4, 7, VehicleParameter.KeyPosition.class)));
                params.add(new VehicleParameter(VehicleParamID.ENGINE_RUNNING, oph.getEnum(0, 2, 3, VehicleParameter.EngineRunning.class)));
                params.add(new VehicleParameter(VehicleParamID.PARKING_BRAKE, oph.getEnum(0, 0, 3, VehicleParameter.OnOff.class)));
                params.add(new VehicleParameter(VehicleParamID.TRANS_GEAR, oph.getEnum(1, 4, 0xF, VehicleParameter.TransmissionGear.class)));
                params.add(new VehicleParameter(VehicleParamID.SHIFTER_GEAR, oph.getEnum(1, 0, 0xF, VehicleParameter.ShifterGear.class)));
                params.add(new VehicleParameter(VehicleParamID.CLUTCH_STATE, oph.getEnum(2, 4, 0xF, VehicleParameter.ClutchState.class)));
                // Byte 3 is not read in this group; propulsion comes from byte 4.
                params.add(new VehicleParameter(VehicleParamID.PROPULSION_ACTIVE, oph.getEnum(4, 0, 3, VehicleParameter.OnOff.class)));
                if (payload.length >= 9) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case VHS_RPM_ECON:
                // Speed and the 16-bit engine values are scaled to floats by the given factor; the
                // running state sits alone in byte 8, so MAP and load start at odd offsets 9 and
                // 11.
                params.add(new VehicleParameter(VehicleParamID.VEHICLE_SPEED, oph.ufloat16(0, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.ENGINE_RPM, oph.u16(2)));
                params.add(new VehicleParameter(VehicleParamID.ENGINE_IFE, oph.ufloat16(4, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.ENGINE_MAF, oph.ufloat16(6, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.ENGINE_RUNNING, oph.getEnum(8, 0, 3, VehicleParameter.EngineRunning.class)));
                params.add(new VehicleParameter(VehicleParamID.ENGINE_MAP, oph.ufloat16(9, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.ENGINE_LOAD, oph.ufloat16(11, 0.0015259254737998596)));
                if (payload.length >= 17) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case PEDAL_STEERING:
                params.add(new VehicleParameter(VehicleParamID.ACCELERATOR, oph.ufloat16(0, 0.0015259254737998596)));
                params.add(new VehicleParameter(VehicleParamID.BRAKE_PEDAL, oph.ufloat16(2, 0.0015259254737998596)));
                // Steering angle uses the signed 16-bit reader, unlike the unsigned pedal
                // positions.
                params.add(new VehicleParameter(VehicleParamID.STEERING_ANGLE, oph.float16(4, 0.1)));
                if (payload.length >= 7) {
                    // The brake switch byte is optional and only decoded when the payload reaches
                    // 7 bytes.
                    params.add(new VehicleParameter(VehicleParamID.BRAKE_SWITCH, oph.getEnum(6, 0, 3, VehicleParameter.OnOff.class)));
                }
                if (payload.length >= 11) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case ENVIRONMENTAL:
                // Temperatures are read as signed 16-bit values; byte 6 is skipped between coolant
                // and intake temperature.
                params.add(new VehicleParameter(VehicleParamID.AMBIENT_TEMP, oph.float16(0, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.BAROMETER, oph.ufloat16(2, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.ENGINE_COOLANT, oph.float16(4, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.INTAKE_TEMP, oph.float16(7, 0.01)));
                if (payload.length >= 13) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case TIRE_PRESSURE:
                // Four unsigned 16-bit pressures in the order front left, front right, rear left,
                // rear right, each scaled by 0.01.
                params.add(new VehicleParameter(VehicleParamID.FL_TIRE_PRESSURE, oph.ufloat16(0, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.FR_TIRE_PRESSURE, oph.ufloat16(2, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.RL_TIRE_PRESSURE, oph.ufloat16(4, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.RR_TIRE_PRESSURE, oph.ufloat16(6, 0.01)));
                if (payload.length >= 12) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case BATT_FUELLEVEL_OILPRESS:
                // Battery voltage is signed, while charge, fuel level and oil pressure are
                // unsigned.
                params.add(new VehicleParameter(VehicleParamID.BATT_VOLTAGE, oph.float16(0, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.BATT_CHARGE, oph.ufloat16(2, 0.0015259254737998596)));
                params.add(new VehicleParameter(VehicleParamID.FUEL_LEVEL, oph.ufloat16(4, 0.0015259254737998596)));
                params.add(new VehicleParameter(VehicleParamID.OIL_PRESSURE, oph.ufloat16(6, 0.01)));
                if (payload.length >= 10) {
                    // Oil life follows the four base fields only in payloads of at least 10 bytes.
                    params.add(new VehicleParameter(VehicleParamID.OIL_LIFE, oph.ufloat16(8, 0.0015259254737998596)));
                }
                if (payload.length >= 14) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case ODOMETER:
                // A single unsigned 32-bit value scaled by 0.001.
                params.add(new VehicleParameter(VehicleParamID.ODOMETER, oph.ufloat32(0, 0.001)));
                if (payload.length >= 8) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case DYNAMIC_SYSTEMS:
                // Each of the two bytes holds two 4-bit codes, and each code minus one is passed
                // as the enum index; for example a first byte of 0x21 gives stability index 1 and
                // traction index 0.
                if (payload.length >= 2) {
                    byte vsl = payload[0];
                    byte vsh = payload[1];
                    params.add(new VehicleParameter(VehicleParamID.STABILITY, oph.getEnum(((vsl >> 4) & 0xF) - 1, VehicleParameter.System.class)));
                    params.add(new VehicleParameter(VehicleParamID.TRACTION, oph.getEnum((vsl & 0xF) - 1, VehicleParameter.System.class)));
                    params.add(new VehicleParameter(VehicleParamID.ABS_BRAKE, oph.getEnum(((vsh >> 4) & 0xF) - 1, VehicleParameter.System.class)));
                    params.add(new VehicleParameter(VehicleParamID.FCA, oph.getEnum((vsh & 0xF) - 1, VehicleParameter.System.class)));
                }
                if (payload.length >= 6) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case CLIMATE_SYSTEMS:
                // Only the compressor field in byte 1 is decoded from this group.
                params.add(new VehicleParameter(VehicleParamID.AC_COMPRESSOR, oph.getEnum(1, 0, 3, VehicleParameter.OnOff.class)));
                if (payload.length >= 11) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case TRIP_COUNTER:
                // Unlike most groups, the timestamp is read here without a length check.
                timestamp = oph.timestamp(-4);
                // The trip-active flag must be read before maskByte clears bit 7 of byte 0, or the
                // flag would be lost.
                params.add(new VehicleParameter(VehicleParamID.TRIP_ACTIVE, oph.bit(0, 7, false)));
                oph.maskByte(0, 0x7f);
                // After the mask the count is the low 7 bits of byte 0, so 0x85 gives an active
                // trip with count 5.
                params.add(new VehicleParameter(VehicleParamID.TRIP_COUNT, oph.u8(0)));
                params.add(new VehicleParameter(VehicleParamID.TRIP_DURATION, oph.u16(1)));
                params.add(new VehicleParameter(VehicleParamID.STOPPED_DURATION, oph.u16(3)));
                params.add(new VehicleParameter(VehicleParamID.TRIP_DISTANCE, oph.ufloat16(5, 0.1)));
                params.add(new VehicleParameter(VehicleParamID.TRIP_IFE_SUM, oph.ufloat16(7, 0.01)));
                params.add(new VehicleParameter(VehicleParamID.TRIP_MAF_SUM, oph.ufloat16(9, 0.1)));
                params.add(new VehicleParameter(VehicleParamID.TRIP_MAP_RPM_SUM, oph.u16(11)));
                params.add(new VehicleParameter(VehicleParamID.TRIP_IDLE_SAVED, oph.u16(13)));
                break;
            case ACCELEROMETER:
                params.add(new VehicleParameter(VehicleParamID.ACCEL_X, oph.float16(0, 0.001)));
                params.add(new VehicleParameter(VehicleParamID.ACCEL_Y, oph.float16(2, 0.001)));
                params.add(new VehicleParameter(VehicleParamID.ACCEL_Z, oph.float16(4, 0.001)));
                // The payload length alone decides the layout: 10 bytes carry a timestamp at 6, 12
                // bytes add a variance at 10 after it, and 13 bytes put the variance at 6 and the
                // timestamp at 9; any other length yields no timestamp or variance.
                if (payload.length == 10) {
                    timestamp = oph.timestamp(6);
                } else if (payload.length == 12) {
                    timestamp = oph.timestamp(6);
                    params.add(new VehicleParameter(VehicleParamID.ACCEL_VARIANCE, oph.s16(10)));
                } else if (payload.length == 13) {
                    params.add(new VehicleParameter(VehicleParamID.ACCEL_VARIANCE, oph.s16(6)));
                    timestamp = oph.timestamp(9);
                }
                break;
            case ACCELEROMETER_20HZ:
            case SATELLITE_LIST:
                // These groups yield null just like invalid messages, so callers cannot tell them
                // apart from the return value.
                return null; // NOT SUPPORTED, ignore
            case DTC:
                params.add(new VehicleParameter(VehicleParamID.DTC_COUNT, oph.u8(0)));
                break;
            case VIN:
                // The first 17 payload bytes are turned into text with the platform default
                // charset; copyOfRange pads with zero bytes if the payload is shorter.
                params.add(new VehicleParameter(VehicleParamID.VIN, new String(Arrays.copyOfRange(payload, 0, 17))));
                break;
            case OBD_STATUS:
                timestamp = oph.timestamp(-4);
                params.add(new VehicleParameter(VehicleParamID.MINUTES_ON, oph.u16(0)));
                params.add(new VehicleParameter(VehicleParamID.ERROR_BITS_L, oph.u16(2)));
                // Byte 4 is shared: the sleep state comes from its low three bits and the auto-key
                // state from the three bits at offset 4.
                params.add(new VehicleParameter(VehicleParamID.SLEEP_STATE, oph.getEnum(4, 0, 7, VehicleParameter.SleepState.class)));
                params.add(new VehicleParameter(VehicleParamID.AUTOKEY_STATE, oph.getEnum(4, 4, 7, AutoKeyState.class)));
                params.add(new VehicleParameter(VehicleParamID.OBD_SERIAL, oph.u32(5)));
                // Payloads of at least 18 bytes carry an extended status block with configuration,
                // error and buffering fields.
                if (payload.length >= 18) {
                    params.add(new VehicleParameter(VehicleParamID.BUFFERING, oph.bit(4, 3, false)));
                    VehicleParameter.ConfigState configState = oph.getEnum(9, 0, 7, VehicleParameter.ConfigState.class);
                    params.add(new VehicleParameter(VehicleParamID.CONFIG_STATE, configState));
                    params.add(new VehicleParameter(VehicleParamID.SGEE_LOADING, oph.bit(9, 3, false)));
                    params.add(new VehicleParameter(VehicleParamID.ERROR_BITS_H, oph.u16(10)));
                    Integer sgeeLoadedID = oph.u16(12);
                    params.add(new VehicleParameter(VehicleParamID.SGEE_LOADED_ID, sgeeLoadedID));
                    Long bufferedBytes = oph.u32(14);
                    params.add(new VehicleParameter(VehicleParamID.BUFFERED_BYTES, bufferedBytes));
                    VehicleParameter.DataBuffering buf = null;
                    // Any config state other than READY, null included, reports CONFIGURING;
                    // otherwise a null count gives null, a positive count BUFFERED and zero LIVE,
                    // so READY with 0 bytes buffered is LIVE.
                    if (configState != VehicleParameter.ConfigState.READY) buf = VehicleParameter.DataBuffering.CONFIGURING;
                    else if (bufferedBytes == null) buf = null;
                    else if (bufferedBytes > 0) buf = VehicleParameter.DataBuffering.BUFFERED;
                    else buf = VehicleParameter.DataBuffering.LIVE;
                    params.add(new VehicleParameter(VehicleParamID.DATA_BUFFERING, buf));
                }
                break;
            case TIMESTAMP:
                // The raw counter is read from offset 4, past the first four payload bytes.
                params.add(new VehicleParameter(VehicleParamID.TIMESTAMP, oph.u32(4)));
                if (payload.length >= 12) {
                    timestamp = oph.timestamp(-4);
                }
                break;
            case PARAM_EVER_RECEIVED:
                // Emits one PARAMETER_RECEIVED flag per bit, all under the same ID, so list
                // position is the only way to tell them apart. Bytes 3 down to 0 come first, then
                // bytes 8 down to 4, each from bit 0 up, giving 72 entries with byte 3 bit 0 at
                // index 0 and byte 4 bit 7 last.
                for (int byteNo = 3; byteNo >= 0; byteNo--) {
                    for (int bitNo = 0; bitNo < 8; bitNo++) {
                        params.add(new VehicleParameter(VehicleParamID.PARAMETER_RECEIVED, oph.bit(byteNo, bitNo, false)));
                    }
                }
                for (int byteNo = 8; byteNo >= 4; byteNo--) {
                    for (int bitNo = 0; bitNo < 8; bitNo++) {
                        params.add(new VehicleParameter(VehicleParamID.PARAMETER_RECEIVED, oph.bit(byteNo, bitNo, false)));
                    }
                }
                break;
            // IDs that pass validation but have no branch here are logged and yield null.
            default:
                MyLog.v(LOG_TAG, "ParamGroup ID " + id + " (" + groupID + ") not implemented");
                return null; // Group not implemented
        }
        // A group is stale only when it has a timestamp strictly older than lastTimestamp; groups
        // without a timestamp are never stale and leave lastTimestamp unchanged.
        boolean stale = false;
        if (timestamp != null) {
            // An equal timestamp counts as current, so repeated messages with the same time are
            // not flagged; a stale timestamp does not move lastTimestamp back.
            if (this.lastTimestamp == null || timestamp.compareTo(this.lastTimestamp) >= 0) {
                this.lastTimestamp = timestamp;
            } else {
                stale = true;
            }
        }
        return new VehicleParameterGroup(
                groupID,
                timestamp,
                params,
                stale);
    }
}
