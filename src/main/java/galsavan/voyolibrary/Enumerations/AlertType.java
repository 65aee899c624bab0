package galsavan.voyolibrary.Enumerations;

/**
 * Type codes are multiples of 8, which leaves the low three bits of each code free.
 */
public enum AlertType {

    Behavior(0),
    DTC(8),
    Accident(16),
    Health(24),
    Aggregate(32),
    RemoteControl(40),
    Security(48);

    public final int typeCode;

    /**
     * Converts the specified integer value to its correspoding {@link AlertType} value. If the integer value is not defined, {@link AlertType#Behavior} is returned.
     *
     * @param _val  Integer value, whose corresponding {@link AlertType} value is desired.
     * @return Appropriate {@link AlertType} object or {@link AlertType#Behavior}, if desired value is not defined.
     */
    public static AlertType convertInt(int _val){
        switch (_val)
        {
            case 8:
                return AlertType.DTC;
            case 16:
                return AlertType.Accident;
            case 24:
                return AlertType.Health;
            case 32:
                return AlertType.Aggregate;
            case 40:
                return AlertType.RemoteControl;
            case 48:
                return AlertType.Security;
            case 0:
            default:
                return AlertType.Behavior;
        }
    }

    private AlertType(int _typeCode){
        this.typeCode = _typeCode;
    }

    /**
     * Returns the integer value associated to this {@link AlertType} object.
     *
     * @return Integer value for this alert type.
     */
    public int getInt(){
        return this.typeCode;
    }
}
