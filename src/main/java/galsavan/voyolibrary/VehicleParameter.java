/*
 * Pairs a vehicle parameter id with an optional value and formats it for display. Ordering,
 * equality and hashing depend only on paramId, so a parameter made with no value works as a lookup
 * key for one that has a value. The nested enums are value types for particular parameters, such
 * as door, lock, gear and power states.
 */
package galsavan.voyolibrary;

import androidx.annotation.NonNull;

import galsavan.voyolibrary.Enumerations.VehicleParamID;

public class VehicleParameter implements Comparable<VehicleParameter> {
    public final Comparable value;
    public final VehicleParamID paramId;

    public VehicleParameter(VehicleParamID paramId, Comparable value) {
        this.paramId = paramId;
        this.value = value;
    }

    /**
     * Creates a value-less parameter, for which isValid is false and getValueString returns "".
     */
    public VehicleParameter(VehicleParamID paramId) {
        this(paramId, null);
    }

    @Override
    public int compareTo(@NonNull VehicleParameter vehicleParameter) {
        return paramId.compareTo(vehicleParameter.paramId);
    }

    @Override
    public boolean equals(Object obj) {
        // Also equal to a bare VehicleParamID with the same id. This is not symmetric; hashCode
        // is the paramId's, so equal objects share it.
        return (obj instanceof VehicleParameter && paramId.equals(((VehicleParameter)obj).paramId)) ||
                paramId.equals(obj);
    }

    @Override
    public int hashCode() {
        return paramId.hashCode();
    }

    public VehicleParamID getID() {
        return paramId;
    }

    public String getName() {
        return paramId.toString();
    }

    public boolean isValid() {
        return (value != null);
    }

    public Comparable getValue() {
        return value;
    }

    public String getUnits() {
        return paramId.getUnits();
    }

    /**
     * A null value gives "" with no units. A Float is formatted to two decimals in the default
     * locale and anything else uses toString. Units, when present, follow a space: 3.14159f with
     * units "V" gives "3.14 V".
     */
    public String getValueString() {
        String str = (value == null) ? "" :
                    (value instanceof Float) ? String.format("%.2f", value) :
                        value.toString();
        if ((paramId.getUnits() != null) && (value != null)) {
            str += " " + paramId.getUnits();
        }
        return str;
    }

    @Override
    public String toString() {
        // Separates name and value with a colon and two spaces, for example "Name:  3.14 V".
        return getName() + ":  " + getValueString();
    }

    public enum Control {
        UNAVAILABLE, AVAILABLE, AVAILABLE_INDEPENDENT
    }

    public enum Door {
        CLOSED, OPEN
    }

    public enum Lock {
        UNLOCKED, LOCKED
    }

    public enum OnOff {
        OFF, ON
    }

    public enum Seat {
        UNOCCUPIED, OCCUPIED
    }

    public enum SeatBelt {
        UNBELTED, BELTED
    }

    /**
     * Inside VehicleParameter and its nested code, the simple name System refers to this enum, not
     * java.lang.System.
     */
    public enum System {
        DISABLED, INACTIVE, ACTIVE
    }

    public enum ClutchState {
        OUT, INTERMITTENT, IN
    }

    public enum EngineRunning {
        OFF, KILLED, RUNNING
    }

    public enum KeyPosition {
        OFF, ACCESSORY, ON, START, NO_KEY
    }

    public enum HeadLights {
        OFF, PARKING, ON, BRIGHTS, ANY, DRL
    }

    public enum ShifterGear {
        NEUTRAL, PARK, DRIVE_LOW, INVALID, REVERSE,
        MANUAL, MANUAL_1ST, MANUAL_2ND, MANUAL_3RD, MANUAL_4TH,
        MANUAL_5TH, MANUAL_6TH, MANUAL_7TH, MANUAL_8TH, DRIVE
    }

    public enum TransmissionGear {
        NEUTRAL, PARK, REVERSE, PARK_NEUTRAL, CVT,
        DRIVE_1ST, DRIVE_2ND, DRIVE_3RD, DRIVE_4TH,
        DRIVE_5TH, DRIVE_6TH, DRIVE_7TH, DRIVE_8TH, DRIVE
    }

    public enum WipersState {
        OFF, INTERMITTENT, MEDIUM, FAST, WASH, ON
    }

    public enum HeadLightSwitch {
        OFF, PARKING, ON, BRIGHTS, AUTO, ANY, DRL
    }

    public enum InteriorLight {
        OFF, ON, OVERHEAD, MIRROR
    }

    public enum TurnSignalLeft {
        NONE, LEFT
    }

    public enum TurnSignalRight {
        NONE, RIGHT
    }

    public enum SleepState {
        NULL, FULL_POWER, PASSIVE_POWER,
        SAFE_POWER, FULL_SLEEP, SAFE_SLEEP
    }

    public enum ConfigState {
        NULL, DETECTING_VIN, SENDING_VIN,
        LOADING, READY, FAILED, SELF_TEST
    }

    public enum Impact {
        NONE, FRONT, REAR, RIGHT, LEFT, ROLLOVER, ANY
    }

    public enum Airbag {
        NOT_PRESENT, DISABLED, ENABLED, DEPLOYED
    }

    public enum DataBuffering {
        CONFIGURING, LIVE, BUFFERED
    }

    public enum TransmissionType {
        AUTOMATIC, MANUAL, BUS_DETERMINED
    }
}
