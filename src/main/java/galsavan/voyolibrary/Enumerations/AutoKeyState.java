/*
 * Lists the auto-key states, including the enabling and disabling transitions, each with a display
 * label that toString returns.
 */
package galsavan.voyolibrary.Enumerations;

public enum AutoKeyState {

    DISABLED("Disabled"),
    ENABLING("Enabling"),
    ENABLED_LOCKED("Enabled (Locked)"),
    ENABLED_UNLOCKED("Enabled (Unlocked)"),
    DISABLING("Disabling"),

;

    public String label;

    AutoKeyState(String _label)
    {
        this.label = _label;
    }

    public String toString()
    {
        return this.label;
    }
}
