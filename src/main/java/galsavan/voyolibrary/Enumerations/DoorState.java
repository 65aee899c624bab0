/*
 * Combines a door parameter and a lock parameter into one door state with a display label.
 * fromParameters treats a null parameter like a null value and compares each value by identity
 * with the Door and Lock constants of VehicleParameter.
 */
package galsavan.voyolibrary.Enumerations;

import galsavan.voyolibrary.VehicleParameter;

public enum DoorState {
    OPEN("Open"),
    OPEN_LOCKED("Open_Locked"),
    CLOSED("Closed"),
    LOCKED("Locked"),
    UNKNOWN("Unknown"),
    CLOSED_LOCKS_UNKNOWN("Closed Locks Unknown")

    ;

    public String label;
    DoorState(String _label)
    {
        this.label = _label;
    }

    public static DoorState fromParameters(VehicleParameter _doorParam, VehicleParameter _lockParam){
        Object doorState = (_doorParam == null) ? null : _doorParam.getValue();
        Object lockState = (_lockParam == null) ? null : _lockParam.getValue();

        // Without a door reading the lock alone decides: unlocked gives CLOSED, locked gives
        // LOCKED, and anything else, including no lock reading, gives UNKNOWN.
        if (doorState == null){
            if (lockState == VehicleParameter.Lock.UNLOCKED)
                return CLOSED;
            else if (lockState == VehicleParameter.Lock.LOCKED)
                return LOCKED;
            else
                return UNKNOWN;
        }
        else{
            // An open door gives OPEN_LOCKED only when the lock reads LOCKED, and OPEN for any
            // other lock value.
            if (doorState == VehicleParameter.Door.OPEN)
                return (lockState == VehicleParameter.Lock.LOCKED ? OPEN_LOCKED : OPEN);
            else{
                // Any door value other than OPEN counts as closed; a lock that is neither locked
                // nor unlocked then gives CLOSED_LOCKS_UNKNOWN.
                if (lockState == VehicleParameter.Lock.UNLOCKED)
                    return CLOSED;
                else if (lockState == VehicleParameter.Lock.LOCKED)
                    return LOCKED;
                else
                    return CLOSED_LOCKS_UNKNOWN;
            }
        }
    }

    public String toString()
    {
        return this.label;
    }
}
