/*
 * Holds one user's setting flags, overspeed value and last-update time in seconds, built from
 * defaults or from a packed server array. Settings are read and changed by UserSetting through the
 * bool and int accessors, which stamp lastUpdated only when a value really changes. updateFrom
 * merges one setting from another instance by timestamp. The static builders turn a setting into a
 * ServerMessage, and accept hands the object to a DeviceDatabase for storing.
 */
package app.database;

import java.util.ArrayList;

import galsavan.voyolibrary.Enumerations.PrivacySetting;
import galsavan.voyolibrary.Enumerations.UserSetting;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerMessage;

public class UserSettings implements Visitable {
    /**
     * Stored as a boolean but also settable as an integer, where any value above 0 means true.
     */
    public boolean unitSystem;
    public boolean sharingEnabled,
                   storingEnabled,
                   sendingEnabled,
                   autoKey,
                   traffic,
                   awards,
                   myAwards,
                   communityAwards,
                   roadsideEnabled,
                   notifications,
            vehicleSafety, threshold, notifyEmail, notifyText, notifyApp, accident, security, behavior,
            diagnostic, emergencyContacts;
    /**
     * Read from two values of the server array; resetDefaults sets 80.
     */
    public int overspeed;
    public int userId;
    /**
     * Seconds since the epoch, as updateTimestamp divides milliseconds by 1000; stays 0 for a
     * default-built object and for a server array too short to carry it.
     */
    public long lastUpdated;


    public UserSettings(int _userId)
    {
        resetDefaults(_userId);
    }

    /**
     * Layout: values 0 to 3 hold the user id, values 4, 5 and 6 are bit fields read from bit 0
     * upward, values 7 and 8 hold overspeed, and from index 9 eight values hold the timestamp.
     * roadsideEnabled is not carried and stays false.
     */
    public UserSettings(ArrayList<Integer> data) {

        this.userId = ParseHelper.multInt(0, 4, data);

        int state = data.get(4);
        this.notifications = ParseHelper.selectBit(state, 0);
        this.communityAwards = ParseHelper.selectBit(state, 1);
        this.myAwards = ParseHelper.selectBit(state, 2);
        this.awards = ParseHelper.selectBit(state, 3);
        this.traffic = ParseHelper.selectBit(state, 4);
        this.threshold = ParseHelper.selectBit(state, 5);
        this.autoKey = ParseHelper.selectBit(state, 6);
        this.vehicleSafety = ParseHelper.selectBit(state, 7);

        state = data.get(5);
        this.emergencyContacts = ParseHelper.selectBit(state, 0);
        this.behavior = ParseHelper.selectBit(state, 1);
        this.diagnostic = ParseHelper.selectBit(state, 2);
        this.security = ParseHelper.selectBit(state, 3);
        this.accident = ParseHelper.selectBit(state, 4);
        this.notifyApp = ParseHelper.selectBit(state, 5);
        this.notifyText = ParseHelper.selectBit(state, 6);
        this.notifyEmail = ParseHelper.selectBit(state, 7);

        state = data.get(6);
        this.unitSystem = ParseHelper.selectBit(state, 0);
        //Excluding 1, 2, 3, 4
        this.sendingEnabled = ParseHelper.selectBit(state, 5);
        this.storingEnabled = ParseHelper.selectBit(state, 6);
        this.sharingEnabled = ParseHelper.selectBit(state, 7);

        // Overspeed is read from two bytes starting at index 7
        this.overspeed = ParseHelper.multInt(7, 2, data);



        // Shorter arrays leave lastUpdated at 0, so any later update passes the timestamp check in
        // updateFrom.
        if(data.size()>=16)
        this.lastUpdated=ParseHelper.multLong(9,8,data);

    }

    /**
     * Every setting message starts with the current time in seconds spread over eight values, then
     * the setting id.
     */
    public static ServerMessage buildHeader(int settingID) {
        ServerMessage message = new ServerMessage();
        message.appendMultiple(message.longToEightIntegers((System.currentTimeMillis() / 1000L)));
        message.appendMessageArray(settingID);
        return message;
    }

    /**
     * After the header come the string's length and its characters, closed by the escape value.
     */
    public static ServerMessage buildStringMessage(int settingID, String value) {
        ServerMessage message = buildHeader(settingID);
        message.appendMessageArray(value.length());
        message.appendMultiple(value);
        message.addEscapeValue(144, 15);

        return message;
    }

    /**
     * Setting id 15 is written as two values and 23 as four; every other id is a single value.
     * Example: buildIntMessage(15, 300) gives the header, two values for 300 and the escape value.
     */
    public static ServerMessage buildIntMessage(int settingID, int value) {
        ServerMessage message = buildHeader(settingID);
        if (settingID == 15)
            message.appendMultiple(message.intToTwoIntegers(value));
        else if (settingID == 23)
            message.appendMultiple(message.longToFourIntegers(value));
        else
            message.appendMessageArray(value);
        message.addEscapeValue(144, 15);
        return message;
    }

    /**
     * Fields not listed keep their value: in a new object autoKey, emergencyContacts, unitSystem
     * and roadsideEnabled stay false and lastUpdated stays 0, and on an existing object they keep
     * what they had. The timestamp is not touched.
     */
    public void resetDefaults(int _userId)
    {
        this.userId = _userId;

        //State
        this.traffic = true;
        this.vehicleSafety = true;
        this.threshold = true;

        //Comm
        this.notifyApp = true;
        this.notifyText = true;
        this.notifyEmail = true;
        this.notifications = true;

        //Notif
        this.diagnostic = false;
        this.security = false;
        this.behavior = false;
        this.accident = false;

        //Trip
        this.communityAwards = false;
        this.myAwards = false;
        this.awards = false;

        this.overspeed =80;

        // Privacy
        this.sendingEnabled = true;
        this.storingEnabled = true;
        this.sharingEnabled = true;

    }

    /**
     * Settings with no boolean field, such as OVERSPEED or PRIVACY, fall to the default and throw.
     */
    public synchronized boolean getBoolSetting(UserSetting setting){
        switch (setting) {
            case AUTO_KEY:
                return this.autoKey;
            case THRESHOLD:
                return this.threshold;
            case TRAFFIC:
                return this.traffic;
            case AWARDS:
                return this.awards;
            case MY_AWARDS:
                return this.myAwards;
            case COMMUNITY_AWARDS:
                return this.communityAwards;
            case NOTIFICATIONS:
                return this.notifications;
            case NOTIFY_EMAIL:
                return this.notifyEmail;
            case NOTIFY_TEXT:
                return this.notifyText;
            case NOTIFY_APP:
                return this.notifyApp;
            case ACCIDENT:
                return this.accident;
            case SECURITY:
                return this.security;
            case VEHICLE_SAFETY:
                return this.vehicleSafety;
            case DIAGNOSTIC:
                return this.diagnostic;
            case BEHAVIOR:
                return this.behavior;
            case EMERGENCY_CONTACTS:
                return this.emergencyContacts;
            case UNIT_SYSTEM:
                return this.unitSystem;
            case ROADSIDE_ENABLED:
                return this.roadsideEnabled;
            default:
                throw new IllegalArgumentException("getBoolByID: Don't have " + setting);
        }
    }

    public synchronized boolean setBoolSetting(UserSetting id, boolean value){
        // An equal value returns false without touching the timestamp; this read also throws for a
        // non-boolean id before any field changes.
        if (getBoolSetting(id) == value)
            return false;
        switch (id)
        {
            case AUTO_KEY:
                this.autoKey = value;
                break;
            case THRESHOLD:
                this.threshold = value;
                break;
            case TRAFFIC:
                this.traffic = value;
                break;
            case AWARDS:
                this.awards = value;
                break;
            case MY_AWARDS:
                this.myAwards = value;
                break;
            case COMMUNITY_AWARDS:
                this.communityAwards = value;
                break;
            case NOTIFICATIONS:
                this.notifications = value;
                break;
            case NOTIFY_EMAIL:
                this.notifyEmail = value;
                break;
            case NOTIFY_TEXT:
                this.notifyText = value;
                break;
            case NOTIFY_APP:
                this.notifyApp = value;
                break;
            case ACCIDENT:
                this.accident = value;
                break;
            case SECURITY:
                this.security = value;
                break;
            case VEHICLE_SAFETY:
                this.vehicleSafety = value;
                break;
            case DIAGNOSTIC:
                this.diagnostic = value;
                break;
            case BEHAVIOR:
                this.behavior = value;
                break;
            case EMERGENCY_CONTACTS:
                this.emergencyContacts = value;
                break;
            case UNIT_SYSTEM:
                this.unitSystem = value;
                break;
            case ROADSIDE_ENABLED:
                this.roadsideEnabled = value;
                break;
            default:
                throw new IllegalArgumentException("setByID(boolean): Don't have " + id);
        }
        // Only a real change reaches here, so lastUpdated moves to now just when a value differs.
        updateTimestamp();
        return true;
    }

    /**
     * Applies one setting from newSettings when its timestamp is not older and returns whether the
     * value changed. Example: with this at 100, a source at 100 or 120 is applied and its time
     * copied, while a source at 90 returns false. The setter stamps the current time, which the
     * copy below replaces.
     */
    public synchronized boolean updateFrom(UserSetting setting, UserSettings newSettings){
        // A source as new as this one is applied too, so every setting of one batch applies after
        // the first has taken the batch's timestamp.
        if (newSettings.lastUpdated >= this.lastUpdated) {

            boolean success = false;
            if(setting.isBoolean())
                success = this.setBoolSetting(setting, newSettings.getBoolSetting(setting));
            else if (setting.isInteger())
                success = this.setIntSetting(setting, newSettings.getIntSetting(setting));
            else
                throw new IllegalArgumentException("Unrecognized type for "+setting);


            // Taking the source's timestamp keeps older settings that arrive later from winning.
            if (success)
                this.lastUpdated = newSettings.lastUpdated;
            return success;
        }
        return false;
    }

    public synchronized int getIntSetting(UserSetting id){
        // Boolean settings read as 1 or 0, which lets toServerMessage and setIntSetting treat them
        // as integers.
        if (id.isBoolean())
            return getBoolSetting(id) ? 1 : 0;

        switch(id)
        {
            case OVERSPEED:
                return this.overspeed;
            case PRIVACY:
                // The privacy value is the id of the combination of the three privacy flags,
                // worked out on each call.
                return PrivacySetting.convertPrivacys(sendingEnabled, storingEnabled, sharingEnabled).getID();
            default:
                throw new IllegalArgumentException("getIntByID: Don't have "+id);

        }

    }

    /**
     * The comparison goes through getIntSetting, so for a boolean id the value is matched against
     * 1 or 0. Among boolean ids only UNIT_SYSTEM has a case; any other boolean id throws unless
     * the value already matches. Example: with unitSystem false, setIntSetting(UNIT_SYSTEM, 2)
     * reads 0, differs, and sets it true.
     */
    public synchronized boolean setIntSetting(UserSetting id, int value){
        if (getIntSetting(id) == value)
            return false;
        switch (id)
        {
            case UNIT_SYSTEM:
                this.unitSystem = value > 0;
                break;
            case OVERSPEED:
                this.overspeed = value;
                break;
            case PRIVACY:
                // setPrivacy's result is not used; the timestamp is stamped below whatever it
                // returns.
                setPrivacy(PrivacySetting.fromID(value));
                break;
            default:
                throw new IllegalArgumentException("setByID(int): Don't have " + id);
        }
        updateTimestamp();
        return true;
    }

    /**
     * Every boolean or integer setting is sent through buildIntMessage with its id, so booleans go
     * out as 0 or 1.
     */
    public ServerMessage toServerMessage(UserSetting setting){
        if(!setting.isBoolean() && !setting.isInteger())
            throw new UnsupportedOperationException("Can't make server message for "+setting);
        return buildIntMessage(setting.getID(),getIntSetting(setting));
    }


    /**
     * Assigns each field directly, without comparing or stamping lastUpdated, and leaves userId
     * and the three privacy flags as they are.
     */
    public void setAll(boolean autoKey, boolean threshold, boolean traffic, boolean awards, boolean myAwards, boolean communityAwards,
                       boolean notifications, boolean email, boolean text, boolean app, boolean accident, boolean security,
                       boolean diagnostic, boolean behavior, boolean emergencyContacts, boolean vehicleSafety, boolean unitSystem,
                       boolean roadsideEnabled, int overspeed){
        this.autoKey = autoKey;
        this.threshold = threshold;
        this.traffic = traffic;
        this.awards = awards;
        this.myAwards = myAwards;
        this.communityAwards = communityAwards;
        this.notifications = notifications;
        this.notifyEmail = email;
        this.notifyText = text;
        this.notifyApp = app;
        this.accident = accident;
        this.security = security;
        this.diagnostic = diagnostic;
        this.behavior = behavior;
        this.emergencyContacts = emergencyContacts;
        this.vehicleSafety = vehicleSafety;
        this.unitSystem = unitSystem;
        this.roadsideEnabled = roadsideEnabled;
        this.overspeed = overspeed;
    }

    /**
     * Compares with the combination the three flags form now and rewrites them only when it
     * differs, returning true then; it never changes lastUpdated itself.
     */
    public boolean setPrivacy(PrivacySetting value) {
        if (value != PrivacySetting.convertPrivacys(sendingEnabled, storingEnabled, sharingEnabled)) {
            sharingEnabled = value.isSharing();
            storingEnabled = value.isStoring();
            sendingEnabled = value.isSending();
            return true;
        }
        return false;
    }

    //Getters
    public int getUserId() { return userId; }
    public boolean getAutoKey() { return autoKey; }
    public boolean getTraffic(){ return traffic; }
    public boolean getAwards(){ return awards; }
    public boolean getMyAwards(){ return myAwards; }
    public boolean getCommunityAwards(){ return communityAwards; }
    public boolean getNotifications(){ return notifications; }
    //Contact Methods
    public boolean getNotifyEmail(){ return notifyEmail; }
    public boolean getNotifyText(){ return notifyText; }
    public boolean getNotifyApp(){ return notifyApp; }
    //Notifications
    public boolean getAccident(){ return accident; }
    public boolean getSecurity(){ return security; }
    public boolean getDiagnostic(){ return diagnostic; }
    public boolean getBehavior(){ return behavior; }
    public boolean getEmergencyContacts(){ return emergencyContacts; }
    public boolean getVehicleSafety(){ return vehicleSafety; }
    public boolean getUnitSystem(){ return unitSystem; }
    public boolean getRoadsideEnabled(){ return roadsideEnabled; }
    public int getOverspeed(){ return overspeed; }


    /**
     * Derived from the three flags on each call rather than stored.
     */
    public PrivacySetting getPrivacySetting(){return PrivacySetting.convertPrivacys(sendingEnabled, storingEnabled, sharingEnabled); }

    public long getLastUpdated(){ return lastUpdated; }

    /**
     * Visitor entry point: the database stores the whole object.
     */
    @Override
    public void accept(DeviceDatabase database){
        database.storeUserSettings(this);
    }

    @Override
    public String toString(){
        return "VoyoUserSettings {user_id="+userId+", time="+lastUpdated+"}";
    }

    /**
     * Integer division drops the milliseconds, so 12,345 ms becomes 12 seconds.
     */
    public final void updateTimestamp(){
        this.lastUpdated=System.currentTimeMillis()/1000;
    }
}
