/*
 * Names the driving states a vehicle can be shown in, each with a display label that toString
 * returns.
 */
package galsavan.voyolibrary.Enumerations;

public enum DrivingState {
    DRIVING("Driving"),
    ALERT("Alert"),
    PARKED("Parked"),
    INACTIVE("Inactive"),
    NOT_REPORTING("Not Reporting");

    public String label;
    DrivingState(String _label)
    {
        this.label = _label;
    }

    public String toString()
    {
        return this.label;
    }
}
