package galsavan.voyolibrary.Enumerations;

/**
 * Icon codes run 0 to 5 and are sent as plain integers through getInt and convertInt.
 */
public enum AlertIcon {

    Exclamation(0),
    Bolt(1),
    Lock(2),
    Unlock(3),
    Trunk(4),
    Alarm(5);

    public final int iconCode;

    /**
     * Converts the specified integer value to its correspoding {@link AlertIcon} value. If the integer value is not defined, {@link AlertIcon#Exclamation} is returned.
     *
     * @param _val  Integer value, whose corresponding {@link AlertIcon} value is desired.
     * @return Appropriate {@link AlertIcon} object or {@link AlertIcon#Exclamation}, if desired value is not defined.
     */
    public static AlertIcon convertInt(int _val){
        switch (_val)
        {
            case 1:
                return AlertIcon.Bolt;
            case 2:
                return AlertIcon.Lock;
            case 3:
                return AlertIcon.Unlock;
            case 4:
                return AlertIcon.Trunk;
            case 5:
                return AlertIcon.Alarm;

            case 0:
            default:
                return AlertIcon.Exclamation;
        }
    }

    private AlertIcon(int _iconCode){
        this.iconCode = _iconCode;
    }

    /**
     * Returns the integer value associated to this {@link AlertIcon} object.
     *
     * @return Integer value for this icon.
     */
    public int getInt(){
        return this.iconCode;
    }
}
