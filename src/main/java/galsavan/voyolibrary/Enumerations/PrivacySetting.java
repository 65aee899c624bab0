package galsavan.voyolibrary.Enumerations;

/**
 * An enumeration of available privacy settings (as defined for/by the server).  These settings determine
 * whether or not data can be reported and retrieved, for data such as trip recordings, current location,
 * and overall travel statistics.
 */
public enum PrivacySetting {

    /**
     * Indicates that all data is sent to the server, and may be retrieved by the account owner, and by other users granted access by the account owner
     */
    NORMAL (7),

    /**
     * Indicates that data is sent to the server, and may be retrieved by the account owner, but cannot be accessed by other users
     */
    NO_SHARING (3),

    /**
     * Indicates that data is sent to provide real-time updates, but is not stored in the server's database, aside from in-process caching; neither current nor past data may be retrieved
     */
    NO_STORING (1),

    /**
     * Indicates that data will not be sent to the server, and therefore will be inaccessible via the cloud
     */
    NO_SENDING (0);

    /**
     * Each code is a bit mask: bit 0x1 means sending, 0x2 storing, 0x4 sharing. Each level keeps
     * all the bits of the levels below it, e.g. NO_SHARING is 3, which is sending plus storing.
     */
    public int code;

    PrivacySetting(int _code){
        this.code = _code;
    }

    /**
     * The first false flag, checked in the order sending, storing, sharing, decides the result. No
     * sending forces NO_SENDING even if storing and sharing are true, so the result is always one
     * of the four codes.
     */
    public static PrivacySetting convertPrivacys(boolean _sending, boolean _storing, boolean _sharing){
        PrivacySetting ret = NORMAL;
        if (!_sending) ret = NO_SENDING;
        else if (!_storing) ret = NO_STORING;
        else if (!_sharing) ret = NO_SHARING;
        return ret;
    }

    /**
     * Returns null for codes that are not one of 0, 1, 3 or 7, such as 2 or 5.
     */
    public static PrivacySetting fromID (int _id){
        for (PrivacySetting x : PrivacySetting.values())
            if (x.code == _id)
                return x;
        return null;
    }

    /**
     * Retrieves the integer code corresponding to this privacy setting.
     *
     * @return privacy setting code
     */
    public int getID(){
        return this.code;
    }

    // ---------------
    // Convenience methods to test for specific privacy settings
    // ---------------

    /**
     * Returns whether or not data is being sent.
     *
     * @return <code>true</code>, if data is being sent; <code>false</code> otherwise
     */
    public boolean isSending(){
        return ((this.code & 0x1) != 0);
    }

    /**
     * Returns whether or not data is being stored.
     *
     * @return <code>true</code>, if data is being stored; <code>false</code> otherwise
     */
    public boolean isStoring(){
        return ((this.code & 0x2) != 0);
    }

    /**
     * Returns whether or not account data is being shared with other users.
     *
     * @return <code>true</code>, if data is being shared; <code>false</code> otherwise
     */
    public boolean isSharing(){
        return ((this.code & 0x4) != 0);
    }


}
