package galsavan.voyolibrary.Enumerations;

public enum UserSetting {

    /**
     * MULTIPLE and AVATAR share code 0 and have a null data type, so fromID(0) always returns
     * MULTIPLE, the one declared first. AVATAR can never come back from fromID.
     */
    MULTIPLE(0, null),
    AUTO_KEY(1, Boolean.class),
    THRESHOLD(2, Boolean.class),
    TRAFFIC(3, Boolean.class),
    AWARDS(4, Boolean.class),
    MY_AWARDS(5, Boolean.class),
    COMMUNITY_AWARDS(6, Boolean.class),
    NOTIFICATIONS(7, Boolean.class),
    NOTIFY_EMAIL(8, Boolean.class),
    NOTIFY_TEXT(9, Boolean.class),
    NOTIFY_APP(10, Boolean.class),
    ACCIDENT(11, Boolean.class),
    SECURITY(12, Boolean.class),
    DIAGNOSTIC(13, Boolean.class),
    BEHAVIOR(14, Boolean.class),
    OVERSPEED(15, Integer.class),
    EMERGENCY_CONTACTS(16, Boolean.class),
    UNIT_SYSTEM(17, Boolean.class),
    PRIVACY(18, Integer.class),
    FIRST_NAME(19, String.class),
    LAST_NAME(20, String.class),
    EMAIL(21, String.class),
    PHONE(22, String.class),
    TERMS_ACCEPTED(23, Integer.class),
    ROADSIDE_ENABLED(24, Boolean.class),

    VEHICLE_SAFETY(25, Boolean.class),


    AVATAR(0, null),

;

    public final int settingCode;
    public final Class<?> dataType;

    UserSetting(int _settingCode, Class<?> _type)
   {
        this.settingCode = _settingCode;
        this.dataType = _type;
    }

    /**
     * Returns null for an unknown id; ids 1 to 25 each map to exactly one setting.
     */
    public static UserSetting fromID(int _id){
       for (UserSetting x : UserSetting.values())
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

    /**
     * Indicates whther or not the data object for this setting is a {@link Boolean}.
     *
     * @return <code>true</code>, if the data object is {@link Boolean}; <code>false</code> otherwise
     */
    public boolean isBoolean(){ return java.lang.Boolean.class.equals(this.dataType); }

    /**
     * Indicates whther or not the data object for this setting is a {@link Integer}.
     *
     * @return <code>true</code>, if the data object is {@link Integer}; <code>false</code> otherwise
     */
    public boolean isInteger(){ return java.lang.Integer.class.equals(this.dataType); }

    /**
     * Indicates whther or not the data object for this setting is a {@link String}.
     *
     * @return <code>true</code>, if the data object is {@link String}; <code>false</code> otherwise
     */
    public boolean isString(){ return java.lang.String.class.equals(this.dataType); }

}
