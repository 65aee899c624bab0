package galsavan.voyolibrary.Enumerations;

/**
 * Severity codes rise from 0 (Info) to 3 (Critical), so a higher code means a more severe alert.
 */
public enum AlertSeverity {

    Info(0),
    Alert(1),
    Urgent(2),
    Critical(3);

    public final int levelCode;

    /**
     * Converts the specified integer value to its correspoding {@link AlertSeverity} value. If the integer value is not defined, {@link AlertSeverity#Info} is returned.
     *
     * @param _val  Integer value, whose corresponding {@link AlertSeverity} value is desired.
     * @return Appropriate {@link AlertSeverity} object or {@link AlertSeverity#Info}, if desired value is not defined.
     */
    public static AlertSeverity convertInt(int _val){
        switch (_val)
        {
            case 1:
                return AlertSeverity.Alert;
            case 2:
                return AlertSeverity.Urgent;
            case 3:
                return AlertSeverity.Critical;
            case 0:
            default:
                return AlertSeverity.Info;
        }
    }

    private AlertSeverity(int _levelCode){
        this.levelCode = _levelCode;
    }

    /**
     * Returns the integer value associated to this {@link AlertSeverity} object.
     *
     * @return Integer value for this severity level.
     */
    public int getInt(){
        return this.levelCode;
    }
}
