/*
 * Turns one raw vehicle message into a VehicleParameter that pairs a VehicleParamID with a decoded
 * value. parse first checks the length and the leading type byte, then looks up the ID from the
 * second byte. It then picks an OBDParseHelper decoder by ID, and every decoder reads from offset
 * 2, just past those two header bytes. A failed check returns null rather than throwing. A null
 * from a decoder is kept as the value.
 */
package app.store.vehicle;

import galsavan.voyolibrary.Bluetooth.OBDParseHelper;
import galsavan.voyolibrary.Enumerations.AutoKeyState;
import galsavan.voyolibrary.Enumerations.VehicleParamID;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.VehicleParameter;

/**
 * Parses live messages from the vehicle. Returns a vehicle parameter from the given byte array.
 */
public class VehicleParser {

    public static final String TAG = "a";

    /**
     * Parse a short message from the vehicle with an ID.
     *
     * @param message Raw message bytes
     * @return A vehicle parameter, or null if the message can't be parsed
     */
    public static VehicleParameter parse(byte[] message) {

        //confirm that the size is correct
        if (message.length < 3) {
            // Three bytes is the smallest message that can hold the type byte, the ID byte and at
            // least one payload byte.
            MyLog.d(TAG, "Length too short: " + message.length);
            return null;
        }

        // The type byte is logged before it is checked, so rejected messages show up in the log
        // too.
        MyLog.v(TAG, "ServerConnect parseBytes x80_msg bus is " + message[0]);

        //see if this is a vehicle parameter from the car
        if (message[0] != (byte) 0x85) {
            // Messages of any other type are not vehicle parameters, and they are skipped without
            // a warning.
            return null;
        }

        //get the entity ID
        VehicleParamID id;
        if ((id = VehicleParamID.fromLocalID(message[1])) == null) {
            // Without a known ID no decoder can be chosen, so the message is rejected.
            MyLog.w(TAG, "Unrecognized ID "+message[1]);
            return null;
        }

        // The helper is given the whole message, header included, which is why every call below
        // passes offset 2 and not 0.
        OBDParseHelper helper = new OBDParseHelper(message);
        // Declared as Comparable so that numeric and enum results can share one variable. It may
        // hold null when a decoder returns null.
        Comparable value;
        switch (id) {

            // Cases are grouped so that IDs with the same wire format share one decoder call. A
            // new ID belongs in the group whose encoding it uses, and changing a group's arguments
            // changes every ID in it.
            case GPS_LATITUDE:
            case GPS_LONGITUDE:
                value = helper.float32(2, 1e-06);
                break;

            case ODOMETER:
                value = helper.float32(2, 0.001);
                break;

            case VEHICLE_SPEED:
            case ENGINE_IFE:
            case ENGINE_MAF:
            case ENGINE_MAP:
            case BAROMETER:
            case FL_TIRE_PRESSURE:
            case FR_TIRE_PRESSURE:
            case RL_TIRE_PRESSURE:
            case RR_TIRE_PRESSURE:
            case TRIP_IFE_SUM:
                // These readings all pass scale 0.01 to ufloat16, while the trip distance group
                // just below passes 0.1 to the same decoder.
                value = helper.ufloat16(2, 0.01);
                break;

            case TRIP_DISTANCE:
            case TRIP_MAF_SUM:
                value = helper.ufloat16(2, 0.1);
                break;

            case ENGINE_LOAD:
            case ACCELERATOR:
            case BRAKE_PEDAL:
            case BATT_CHARGE:
            case FUEL_LEVEL:
            case OIL_LIFE:
                // The six IDs here share this exact factor, so any change to it applies to all of
                // them.
                value = helper.ufloat16(2, 0.0015259254737998596);
                break;

            case STEERING_ANGLE:
                value = helper.float16(2, 0.1);
                break;

            case AMBIENT_TEMP:
            case ENGINE_COOLANT:
            case INTAKE_TEMP:
            case BATT_VOLTAGE:
                value = helper.float16(2, 0.01);
                break;

            case ACCEL_X:
            case ACCEL_Y:
            case ACCEL_Z:
                value = helper.float16(2, 0.001);
                break;

            case GPS_HEADING: {
                //raw byte is scaled by 2
                Integer heading = helper.u8(2);
                // The raw byte holds half the heading, so it is doubled: a raw 90 becomes 180. A
                // null from u8 is passed on as null, because multiplying a null Integer would
                // throw.
                value = heading == null ? null : heading * 2;
                break;
            }

            case GPS_SATELLITES: {
                //only the lower 6 bits are used
                Integer satellites = helper.u8(2);
                // Masking with 0x3f keeps the low six bits and drops the top two. For example, a
                // raw 0xC5 (197) yields 5.
                value = satellites == null ? null : satellites & 0x3f;
                break;
            }

            case GPS_SPEED:
            case DTC_COUNT:
            case TRIP_COUNT:
                // These three IDs keep the raw integer, with no scale factor applied here.
                value = helper.u8(2);
                break;

            case ENGINE_RPM:
            case MINUTES_ON:
            case ERROR_BITS_L:
            case ERROR_BITS_H:
            case SGEE_LOADED_ID:
            case TRIP_DURATION:
            case STOPPED_DURATION:
            case TRIP_MAP_RPM_SUM:
            case TRIP_IDLE_SAVED:
                value = helper.u16(2);
                break;

            case GPS_ALTITUDE:
            case ACCEL_VARIANCE:
                // Altitude and acceleration variance use s16, unlike the u16 group above.
                value = helper.s16(2);
                break;

            case TIMESTAMP:
            case OBD_SERIAL:
            case BUFFERED_BYTES:
                // Four-byte values, read with u32, which the default branch also uses for 6-byte
                // messages.
                value = helper.u32(2);
                break;

            case AUTOKEY_ENABLED:
            case IMMOBILIZED:
            case BUFFERING:
            case SGEE_LOADING:
            case TRIP_ACTIVE:
            case CONTROLS_PERMITTED:
                //single bit flags
                value = helper.bit(2, 0, false);
                break;

            case DRIVER_DOOR:
            case PASS_DOOR:
            case RL_DOOR:
            case RR_DOOR:
            case ANY_DOOR:
            case TRUNK:
            case HOOD:
                value = helper.getEnum(2,0,15,1, VehicleParameter.Door.class);
                break;


            case ANY_WINDOW:
            case TRUNK_WINDOW:
            case DRIVER_WINDOW:
            case PASS_WINDOW:
            case RL_WINDOW:
            case RR_WINDOW:
                value = helper.getEnum(2,0,15,1, VehicleParameter.Door.class);
                break;

            case DRIVER_LOCK:
            case PASS_LOCK:
            case RL_LOCK:
            case RR_LOCK:
            case TRUNK_LOCK:
                value = helper.getEnum(2,0,15,1, VehicleParameter.Lock.class);
                break;

            case LOCK_CONTROLS:
            case TRUNK_CONTROL:
                value = helper.getEnum(2,0,15,1, VehicleParameter.Control.class);
                break;

            case HORN:
            case HAZARDS:
            case FOG_LIGHTS:
            case PARKING_BRAKE:
            case BRAKE_SWITCH:
            case AC_COMPRESSOR:
                value = helper.getEnum(2,0,15,1, VehicleParameter.OnOff.class);
                break;

            case CONFIG_STATE:
                // CONFIG_STATE, AUTOKEY_STATE and SLEEP_STATE call the four-argument getEnum,
                // without the trailing 1 that the other enum cases pass.
                value = helper.getEnum(2,0,15, VehicleParameter.ConfigState.class);
                break;

            case AUTOKEY_STATE:
                value = helper.getEnum(2,0,15, AutoKeyState.class);
                break;

            case HEADLIGHTS:
                value = helper.getEnum(2,0,15,1, VehicleParameter.HeadLights.class);
                break;

            case HEADLIGHT_SWITCH:
                value = helper.getEnum(2,0,15,1, VehicleParameter.HeadLightSwitch.class);
                break;

            case WIPERS_STATE:
                value = helper.getEnum(2,0,15,1, VehicleParameter.WipersState.class);
                break;

            case INTERIOR_LIGHT:
                value = helper.getEnum(2,0,15,1, VehicleParameter.InteriorLight.class);
                break;

            case ALARM:
            case STABILITY:
            case TRACTION:
            case ABS_BRAKE:
            case FCA:
                value = helper.getEnum(2,0,15,1, VehicleParameter.System.class);
                break;

            case TURN_SIGNAL_LEFT:
                // The two turn signals pass the same offset and last argument to getEnum and
                // differ only in the second argument: 1 for left and 0 for right.
                value = helper.getEnum(2,1,1, VehicleParameter.TurnSignalLeft.class);
                break;
            case TURN_SIGNAL_RIGHT:
                value = helper.getEnum(2,0,1, VehicleParameter.TurnSignalRight.class);
                break;

            case DRIVER_OCCUPANT:
            case PASS_OCCUPANT:
            case RL_OCCUPANT:
            case RR_OCCUPANT:
                value = helper.getEnum(2,0,15,1, VehicleParameter.Seat.class);
                break;

            case DRIVER_SEATBELT:
            case PASS_SEATBELT:
            case RL_SEATBELT:
            case RR_SEATBELT:
                value = helper.getEnum(2,0,15,1, VehicleParameter.SeatBelt.class);
                break;

            case IMPACT:
                value = helper.getEnum(2,0,15,1, VehicleParameter.Impact.class);
                break;

            case DRIVER_AIRBAG:
            case PASS_AIRBAG:
            case RL_AIRBAG:
            case RR_AIRBAG:
            case DRIVER_SC_AIRBAG:
            case PASS_SC_AIRBAG:
            case RL_SC_AIRBAG:
            case RR_SC_AIRBAG:
                value = helper.getEnum(2,0,15,1, VehicleParameter.Airbag.class);
                break;

            case KEY_POSITION:
                value = helper.getEnum(2,0,15,1, VehicleParameter.KeyPosition.class);
                break;

            case ENGINE_RUNNING:
                value = helper.getEnum(2,0,15,1, VehicleParameter.EngineRunning.class);
                break;

            case PROPULSION_ACTIVE:
                value = helper.getEnum(2,0,15,1, VehicleParameter.OnOff.class);
                break;

            case TRANSMISSION_TYPE:
                value = helper.getEnum(2,0,15,1, VehicleParameter.TransmissionType.class);
                break;

            case TRANS_GEAR:
                value = helper.getEnum(2,0,15,1, VehicleParameter.TransmissionGear.class);
                break;

            case SHIFTER_GEAR:
                value = helper.getEnum(2,0,15,1, VehicleParameter.ShifterGear.class);
                break;

            case CLUTCH_STATE:
                value = helper.getEnum(2,0,15,1, VehicleParameter.ClutchState.class);
                break;

            case SLEEP_STATE:
                value = helper.getEnum(2,0,15, VehicleParameter.SleepState.class);
                break;

            // IDs that VehicleParamID knows but this switch does not list land here, and the
            // decoder is chosen by message size alone.
            default:
                MyLog.w(TAG, "No parser for local parameter. Guessing based on size."+id);
                // After the two header bytes, lengths of 6, 4 and 3 leave 4, 2 and 1 payload
                // bytes, which match u32, u16 and u8. A 5-byte message, for example, matches none
                // of them.
                if (message.length == 6) value = helper.u32(2);
                else if (message.length == 4) value = helper.u16(2);
                else if (message.length == 3) value = helper.u8(2);
                else {
                    // No integer width fits any other length, so the message is dropped.
                    MyLog.w(TAG, "Nevermind, size is invalid (" + message.length + ")");
                    return null;
                }
        }

        // A parameter is returned even when the value is null, so callers get a null parameter
        // only from the early rejections above.
        return new VehicleParameter(id, value);
    }


}
