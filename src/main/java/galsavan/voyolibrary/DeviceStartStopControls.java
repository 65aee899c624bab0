/*
 * Exposes a device's start-stop, stop-at-park and auto-stop options, whose values live in
 * voyoDevice.deviceSettings. Each setter writes the value, pushes it with voyoDevice.applySetting
 * and notifies listeners, but only when the settings store reports the write. onSettingsUpdated
 * copies the same four settings from another DeviceSettings and notifies once if any copy reported
 * a change. The installed flags, the state and the disabled reasons start as false, NOT_INSTALLED
 * and empty.
 */
package galsavan.voyolibrary;

import app.database.DeviceSettings;

import java.util.ArrayList;
import java.util.List;

import galsavan.voyolibrary.Enumerations.DeviceSetting;
import galsavan.voyolibrary.Enumerations.StartStopDisabledReason;
import galsavan.voyolibrary.Enumerations.StartStopState;
import galsavan.voyolibrary.Enumerations.VoyoError;

public class DeviceStartStopControls extends VoyoNotifier<DeviceStartStopControls, VoyoError> {
    public final VoyoDevice voyoDevice;
    public boolean startStopInstalled;
    public boolean stopAtParkInstalled = false;
    public StartStopState startStopState;
    public ArrayList<StartStopDisabledReason> disabledReasons;

    public DeviceStartStopControls(VoyoDevice _voyoDevice) {
        startStopInstalled = false;
        startStopState = StartStopState.NOT_INSTALLED;
        disabledReasons = new ArrayList<>();
        voyoDevice = _voyoDevice;
        notifyMeta(VoyoError.SUCCESS);
    }

    public VoyoDevice getVoyoDevice() { return voyoDevice; }

    public void onSettingsUpdated(DeviceSettings _ds) {
        boolean changed = false;
        // AUTO_STOP_TIME is an int setting; the other three are booleans.
        DeviceSetting[] changeSettings = new DeviceSetting[]
                {DeviceSetting.START_STOP,
                 DeviceSetting.STOP_AT_PARK,
                 DeviceSetting.AUTO_STOP,
                 DeviceSetting.AUTO_STOP_TIME};
        for (DeviceSetting changeSetting : changeSettings) {
            // Every setting is copied even after an earlier one reports a change.
            if (voyoDevice.deviceSettings.copySetting(changeSetting, _ds)) changed = true;
        }
        if (changed) notifyMeta(VoyoError.SUCCESS);
    }

    public boolean getStartStopInstalled() {
        return startStopInstalled;
    }

    public boolean getStartStopEnabled() {
        return readSetting(DeviceSetting.START_STOP);
    }

    public void setStartStopEnabled(boolean _startStopEnabled) {
        applySetting(DeviceSetting.START_STOP, _startStopEnabled);
    }

    public boolean getAutoStopEnabled() {
        return readSetting(DeviceSetting.AUTO_STOP);
    }

    public void setAutoStopEnabled(boolean _autoStop) {
        applySetting(DeviceSetting.AUTO_STOP, _autoStop);
    }

    public int getAutoStopDuration() {
        return readIntSetting(DeviceSetting.AUTO_STOP_TIME);
    }

    public void setAutoStopDuration(int _autoStopDuration) {
        // Resolves to the int overload of applySetting, which goes through setIntSetting.
        applySetting(DeviceSetting.AUTO_STOP_TIME, _autoStopDuration);
    }

    public boolean getStopAtParkInstalled() {
        return stopAtParkInstalled;
    }

    public boolean getStopAtParkEnabled() {
        return readSetting(DeviceSetting.STOP_AT_PARK);
    }

    public void setStopAtParkEnabled(boolean _stopAtPark){
        applySetting(DeviceSetting.STOP_AT_PARK, _stopAtPark);
    }

    public StartStopState getStartStopState() { return startStopState; }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public List<StartStopDisabledReason> getDisabledReasons() { return new ArrayList<>(disabledReasons); }

    public final void applySetting(DeviceSetting deviceSetting, boolean booleanValue) {
        if (voyoDevice.deviceSettings.setBoolSetting(deviceSetting, booleanValue, true)) {
            // The device's result is ignored, and listeners are always told SUCCESS once the store
            // has accepted the write.
            voyoDevice.applySetting(deviceSetting);
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    public final void applySetting(DeviceSetting deviceSetting, int intValue) {
        // Unlike the boolean path, setIntSetting is called without the extra true argument.
        if (voyoDevice.deviceSettings.setIntSetting(deviceSetting, intValue)) {
            voyoDevice.applySetting(deviceSetting);
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    public final boolean readSetting(DeviceSetting deviceSetting) {
        return voyoDevice.deviceSettings.getBoolSetting(deviceSetting);
    }

    public final int readIntSetting(DeviceSetting deviceSetting) {
        return voyoDevice.deviceSettings.getIntSetting(deviceSetting);
    }
}
