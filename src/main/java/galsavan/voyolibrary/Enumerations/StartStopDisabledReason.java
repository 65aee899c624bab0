/*
 * Names the reasons start-stop can be disabled, engine temperature too low or too high or a low
 * battery charge, each labelled for toString.
 */
package galsavan.voyolibrary.Enumerations;

public enum StartStopDisabledReason {
    LOW_ENGINE_TEMP("Engine Temp Too Low"),
    HIGH_ENGINE_TEMP("Engine Too Hot"),
    LOW_BATTERY_CHARGE("Battery Charge is Low")

    ;

    public String label;
    StartStopDisabledReason(String _label)
    {
        this.label = _label;
    }

    public String toString()
    {
        return this.label;
    }
}
