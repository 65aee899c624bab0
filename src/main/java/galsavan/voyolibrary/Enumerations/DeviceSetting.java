package galsavan.voyolibrary.Enumerations;

/**
 * Each setting pairs its numeric id with the Java type its value must have; PRIVACY is an Integer,
 * DEVICE_NAME a String.
 */
public enum DeviceSetting {

    AUTO_KEY_ALLOWED(0, Boolean.class),
    KEY_DRIVER_DOOR(1, Boolean.class),
    LOCK_UNLOCK_ENABLED(2, Boolean.class),
    IMMOBILIZER_ENABLED(3, Boolean.class),
    SCHEDULED_IMMOBILIZER_ENABLED(4, Boolean.class),
    START_STOP_TIMES(5, Boolean.class),
    STOP_AT_PARK(6, Boolean.class),
    START_STOP(7, Boolean.class),
    AUTO_STOP(8, Boolean.class),
    AUTO_STOP_TIME(9, Integer.class),
    PRIVACY(10, Integer.class),
    DEVICE_NAME(11, String.class),
    PROXIMITY_MOBILIZE(12, Boolean.class),
    IMMOBILIZE_ON_REMOVE(13, Boolean.class);

    public final int settingCode;
    public final Class<?> dataType;

    DeviceSetting(int _settingCode, Class<?> _type){
        this.settingCode = _settingCode;
        this.dataType = _type;
    }

    /**
     * Linear search over all values; returns null for an unknown id, such as 14 or a negative
     * number.
     */
    public static DeviceSetting fromID(int _id){
        for (DeviceSetting x : DeviceSetting.values())
            if (x.settingCode == _id)
                return x;
        return null;
    }

    /**
     * Returns the Setting ID for this enumeration.
     *
     * @return Setting ID
     */
    public int getID(){ return this.settingCode; }

    /**
     * Returns the Java class type for the data expected for this setting.
     *
     * @return class object
     */
    public Class<?> getDataType(){ return this.dataType; }
}
