/*
 * Names the start-stop states from not installed through enabled, each with a display label that
 * toString returns.
 */
package galsavan.voyolibrary.Enumerations;

public enum StartStopState {

    NOT_INSTALLED("Not Installed"),
    NOT_ENABLED("Not Enabled"),
    DISABLED("Disabled"),
    ENABLED("Enabled")

    ;

    public String label;

    StartStopState(String _label)
    {
        this.label = _label;
    }

    public String toString()
    {
        return this.label;
    }

}
