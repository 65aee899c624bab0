/*
 * Holds one device's boolean and integer settings, set either to defaults for a serial number or
 * by parsing an incoming list of integer values. The generic getters and setters switch on a
 * DeviceSetting and throw IllegalArgumentException for any setting they don't cover, and
 * copySetting uses that to tell boolean settings from integer ones. buildSettingMessage reads a
 * value through the same getters and appends it after buildHeader's serial, time and type id. The
 * generic methods are synchronized on this object, while the plain per-field getters and setters
 * are not.
 */
package app.database;

import android.os.SystemClock;

import java.util.List;

import galsavan.voyolibrary.Enumerations.DeviceSetting;
import galsavan.voyolibrary.Enumerations.PrivacySetting;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerMessage;

public class DeviceSettings implements Visitable
{
    /**
     * Fixed at construction; parse rejects a message that carries a different serial.
     */
    public final int obdSerial;

    public boolean autoKeyAllowed;
    public boolean keyDriverDoor;
    public boolean lockUnlockEnabled;
    public boolean immobilizerEnabled;
    public boolean scheduledImmobilizerEnabled;
    public boolean stopAtPark;
    public boolean startStop;
    public boolean proximityMobilize;
    public boolean sharing;
    /**
     * The generic methods reach storing and sharing only through the PRIVACY setting.
     */
    public boolean storing;
    public boolean autoStop;
    public int autoStopTime;


    /**
     * Elapsed-realtime milliseconds of the last blocking set; 0 means no blocking set has happened
     * yet.
     */
    public long lastSetTime = 0;

    /**
     * Every flag starts false and autoStopTime starts at 0 until parse or a setter changes them.
     */
    public DeviceSettings(int obdSerial)
    {
        this.obdSerial = obdSerial;
    }

    public DeviceSettings(List<Integer> message)
    {
        // The serial is read from the same values 1 to 4 that parse checks, so the check always
        // passes here.
        obdSerial = ParseHelper.multInt(1, 4, message);
        parse(message);
    }

    public void parse(List<Integer> message)
    {
        // Element 0 is used as the starting index of the auto records, not as a count.
        int index = message.get(0);
        if (obdSerial != ParseHelper.multInt(1, 4, message)) {
            throw new IllegalArgumentException("Trying to parse wrong voyoDeviceSettings: " + obdSerial );
        }

        // Value 5 holds eight flags, from bit 0 for auto stop up to bit 7 for auto key, as
        // ParseHelper.selectBit numbers the bits.
        int flagByte = message.get(5);
        autoStop = ParseHelper.selectBit(flagByte, 0);
        startStop = ParseHelper.selectBit(flagByte, 1);
        stopAtPark = ParseHelper.selectBit(flagByte, 2);
        scheduledImmobilizerEnabled = ParseHelper.selectBit(flagByte, 3);
        immobilizerEnabled = ParseHelper.selectBit(flagByte, 4);
        lockUnlockEnabled = ParseHelper.selectBit(flagByte, 5);
        keyDriverDoor = ParseHelper.selectBit(flagByte, 6);
        autoKeyAllowed = ParseHelper.selectBit(flagByte, 7);

        // Only bits 0, 6 and 7 of value 6 are read.
        int permissionByte = message.get(6);
        proximityMobilize = ParseHelper.selectBit(permissionByte, 0);
        storing = ParseHelper.selectBit(permissionByte, 6);
        sharing = ParseHelper.selectBit(permissionByte, 7);

        autoStopTime = message.get(7);

        // Value 8 gives the number of eight-value records to step over.
        int numAutoRecords = message.get(8);

        int currentRecord = 0;

        // The records are read but not kept.
        while (currentRecord < numAutoRecords)
        {
            // Each record is two four-value numbers; with element 0 set to 9 and two records,
            // values 9 to 24 are read.
            ParseHelper.multInt(index, 4, message);
            ParseHelper.multInt(index + 4, 4, message);

            index += 8;
            currentRecord++;
        }

    }

    /**
     * Covers only the nine boolean settings; PRIVACY and AUTO_STOP_TIME throw here, and
     * copySetting relies on that.
     */
    public synchronized boolean getBoolSetting(DeviceSetting setting)
    {
        switch (setting)
        {
            case AUTO_KEY_ALLOWED:
                return autoKeyAllowed;
            case KEY_DRIVER_DOOR:
                return keyDriverDoor;
            case LOCK_UNLOCK_ENABLED:
                return lockUnlockEnabled;
            case IMMOBILIZER_ENABLED:
                return immobilizerEnabled;
            case SCHEDULED_IMMOBILIZER_ENABLED:
                return scheduledImmobilizerEnabled;
            case STOP_AT_PARK:
                return stopAtPark;
            case START_STOP:
                return startStop;
            case AUTO_STOP:
                return autoStop;
            case PROXIMITY_MOBILIZE:
                return proximityMobilize;
            default:
                throw new IllegalArgumentException("getBoolByID: Don't have " + setting);
        }
    }

    /**
     * Sets the input boolean setting to the input value, provided that the minimum time
     * between modifications has elapsed.
     *
     * @return A boolean indicating whether or not the setting was successfully changed.
     */
    public synchronized boolean setBoolSetting(DeviceSetting setting, boolean value, boolean doBlock)
    {
        // When blocking, settings can't be changed again until a second has
        // elapsed since the last change. The interval is in milliseconds.
        long time = SystemClock.elapsedRealtime();
        // Example: with lastSetTime at 5000, a call at 5800 is 800 ms later and is refused, and a
        // call at exactly 6000 is still refused; at 6001 it passes and lastSetTime becomes 6001.
        // The time is recorded before the value check, so a blocking call that changes nothing
        // still restarts the wait. Non-blocking calls neither check nor update it.
        if (doBlock)
        {
            if (lastSetTime != 0 && time - lastSetTime <= 1000L)
                return false;
            else
                lastSetTime = time;
        }

        // Only report a change when the value actually differs.
        if(getBoolSetting(setting) != value)
        {
            switch (setting) {
                case AUTO_KEY_ALLOWED:
                    autoKeyAllowed = value;
                    break;
                case KEY_DRIVER_DOOR:
                    keyDriverDoor = value;
                    break;
                case LOCK_UNLOCK_ENABLED:
                    lockUnlockEnabled = value;
                    break;
                case IMMOBILIZER_ENABLED:
                    immobilizerEnabled = value;
                    break;
                case SCHEDULED_IMMOBILIZER_ENABLED:
                    scheduledImmobilizerEnabled = value;
                    break;
                case STOP_AT_PARK:
                    stopAtPark = value;
                    break;
                case START_STOP:
                    startStop = value;
                    break;
                case AUTO_STOP:
                    autoStop = value;
                    break;
                case PROXIMITY_MOBILIZE:
                    proximityMobilize = value;
                    break;
                default:
                    throw new IllegalArgumentException("setByID(boolean): Don't have " + setting);
            }
            return true;
        }
        else
            return false;
    }

    /**
     * PRIVACY is computed from storing and sharing on every call rather than kept as a field.
     */
    public synchronized int getIntSetting(DeviceSetting setting)
    {
        switch (setting)
        {
            case PRIVACY:
                return  PrivacySetting.convertPrivacys(true, storing, sharing).getID();
            case AUTO_STOP_TIME:
                return autoStopTime;
            default:
                throw new IllegalArgumentException("getIntByID: Don't have " + setting);
        }
    }

    /**
     * @return A boolean indicating whether or not the setting was successfully changed.
     */
    public synchronized boolean setIntSetting(DeviceSetting setting, int value)
    {
        // Only report a change when the value actually differs.
        if(getIntSetting(setting) != value)
        {
            switch (setting) {
                case PRIVACY:
                    // fromID maps the incoming id to a PrivacySetting, and setPrivacy overwrites
                    // both storing and sharing from it.
                    setPrivacy(PrivacySetting.fromID(value));
                    break;
                case AUTO_STOP_TIME:
                    autoStopTime = value;
                    break;
                default:
                    throw new IllegalArgumentException("setByID(int): Don't have " + setting);
            }
            return true;
           }
        else
            return false;
    }

    /**
     * Copies the value of a setting from the given DeviceSettings object to this
     * one.
     * @param setting The setting to copy.
     * @param copyFrom The DeviceSettings from which the setting should be copied.
     * @return A boolean indicating whether or not the setting was changed.
     */
    public synchronized boolean copySetting(DeviceSetting setting, DeviceSettings copyFrom)
    {
        try
        {
            // Tries the boolean path first with blocking off, so copies ignore lastSetTime; an
            // IllegalArgumentException there means the setting is not boolean, and the integer
            // path is tried next. It holds this object's lock and then takes copyFrom's lock while
            // reading.
            return setBoolSetting(setting, copyFrom.getBoolSetting(setting), false);
        }
        catch (IllegalArgumentException exc1)
        {
            try
            {
                return setIntSetting(setting, copyFrom.getIntSetting(setting));
            }
            catch (IllegalArgumentException exc2)
            {
                // Reached when neither getter covers the setting.
                throw new IllegalArgumentException("setByID(userSetting): Don't have " + setting);
            }

        }
    }

    /* -----------------------------------------------------------------------------------------
        CREATION OF OUTGOING MESSAGES
       -----------------------------------------------------------------------------------------*/


    public ServerMessage buildStringMessage(int settingTypeId, String value)
    {
        // The string is sent as its char count followed by its characters.
        ServerMessage msg = buildHeader(settingTypeId);
        msg.appendMessageArray(value.length());
        msg.appendMultiple(value);
        msg.addEscapeValue(0x90, 0x10);
        return msg;
    }

    public ServerMessage buildIntMessage(int settingTypeId, int value)
    {
        ServerMessage msg = buildHeader(settingTypeId);
        msg.appendMessageArray(value);
        msg.addEscapeValue(0x90, 0x10);
        return msg;
    }


    public ServerMessage buildSettingMessage(DeviceSetting setting)
    {
        // Booleans are sent in integer form as 1 or 0; any other data type is rejected.
        if (setting.getDataType().equals(Boolean.class))
        {
            boolean value = getBoolSetting(setting);
            return buildIntMessage(setting.getID(), value ? 1: 0);
        }
        else if (setting.getDataType().equals(Integer.class))
        {
            int value = getIntSetting(setting);
            return buildIntMessage(setting.getID(), value);
        }
        else
        {
            throw new UnsupportedOperationException("Can't make server message for " + setting);
        }
    }

    public int getObdSerial()
    {
        return obdSerial;
    }

    public boolean getAutoKeyAllowed()
    {
        return autoKeyAllowed;
    }

    /**
     * These plain setters take no lock and skip the one-second block that setBoolSetting can
     * apply.
     */
    public void setAutoKeyAllowed(boolean autoKeyAllowed)
    {
        this.autoKeyAllowed = autoKeyAllowed;
    }

    public boolean getKeyDriverDoor()
    {
        return keyDriverDoor;
    }

    public void setKeyDriverDoor(boolean keyDriverDoor)
    {
        this.keyDriverDoor = keyDriverDoor;
    }

    public boolean getLockUnlockEnabled()
    {
        return lockUnlockEnabled;
    }

    public void setLockUnlockEnabled(boolean lockUnlockEnabled)
    {
        this.lockUnlockEnabled = lockUnlockEnabled;
    }

    public boolean getImmobilizerEnabled()
    {
        return immobilizerEnabled;
    }

    public void setImmobilizerEnabled(boolean immobilizerEnabled)
    {
        this.immobilizerEnabled = immobilizerEnabled;
    }

    public boolean getScheduledImmobilizerEnabled()
    {
        return scheduledImmobilizerEnabled;
    }

    public void setScheduledImmobilizerEnabled(boolean scheduledImmobilizerEnabled)
    {
        this.scheduledImmobilizerEnabled = scheduledImmobilizerEnabled;
    }

    public boolean getStopAtPark()
    {
        return stopAtPark;
    }
    public void setStopAtPark(boolean mode)
    {
        this.stopAtPark = mode;
    }

    public boolean getStartStop()
    {
        return startStop;
    }

    public void setStartStop(boolean newMode)
    {
        this.startStop = newMode;
    }

    public boolean getProximityMobilize()
    {
        return proximityMobilize;
    }

    public void setProximityMobilize(boolean newMode) { this.proximityMobilize = newMode; }

    public boolean setPrivacy(PrivacySetting privacy)
    {
        // Returns false and leaves both flags unchanged when the requested setting already
        // matches.
        if (privacy != PrivacySetting.convertPrivacys(true, storing, sharing))
        {
            sharing = privacy.isSharing();
            storing = privacy.isStoring();
            return true;
        }
        return false;
    }

    public PrivacySetting getPrivacy()
    {
        return PrivacySetting.convertPrivacys(true, storing, sharing);
    }

    public int getAutoStopTime()
    {
        return autoStopTime;
    }

    public void setAutoStopTime(int autoStopTime)
    {
        this.autoStopTime = autoStopTime;
    }

    @Override
    public String toString()
    {
        return "{obd_serial: " + obdSerial + ", auto_key_allowed: " + autoKeyAllowed + ", " +
                "lock_unlock_enabled: " + lockUnlockEnabled + ", " +
                "key_driver_door: " + keyDriverDoor + "}";
    }

    public final ServerMessage buildHeader(int settingTypeId)
    {
        ServerMessage msg = new ServerMessage();
        // The header is the serial, then the current time in whole seconds since the epoch, then
        // the setting type id.
        msg.appendMultiple(msg.longToFourIntegers(obdSerial));
        msg.appendMultiple(msg.longToEightIntegers(System.currentTimeMillis()/1000));

        //add the type
        msg.appendMessageArray(settingTypeId);

        return msg;
    }

    @Override
    public void accept(DeviceDatabase visitor)
    {
        // Passes this object to DeviceDatabase through its storeDeviceSettings method.
        visitor.storeDeviceSettings(this);
    }
}
