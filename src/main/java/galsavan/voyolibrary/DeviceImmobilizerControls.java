/*
 * Tracks a vehicle immobilizer's state and sends start, cancel and wake commands through the
 * device's OBD link. Incoming DOORS_PANELS parameter groups update startAllowed and sleepStatus.
 * The enable flags live in voyoDevice.deviceSettings and are read and written through readSetting
 * and applySetting. allowStart, cancelStart and wakeUpVehicle each check the IMMOBILIZER client
 * permission before touching the OBD device. Listeners are notified through notifyMeta after
 * construction, after group updates, after settings are copied and after a setting is applied.
 */
package galsavan.voyolibrary;

import app.database.DeviceSettings;
import app.database.PermissionStore;

import java.util.ArrayList;
import java.util.List;

import galsavan.voyolibrary.Bluetooth.OBDDevice;
import galsavan.voyolibrary.Enumerations.ClientPermission;
import galsavan.voyolibrary.Enumerations.DeviceSetting;
import galsavan.voyolibrary.Enumerations.VehicleParamGroupID;
import galsavan.voyolibrary.Enumerations.VehicleParamID;
import galsavan.voyolibrary.Enumerations.VoyoError;

public class DeviceImmobilizerControls extends VoyoNotifier<DeviceImmobilizerControls, VoyoError> {
    public final VoyoDevice voyoDevice;
    /**
     * Starts true in the constructor and is one of the two inputs to isImmobilizedDueToSettings.
     */
    public boolean immobilizerInstalled;
    public boolean immobilizeIfVoyoRemoved;
    /**
     * getImmobilizationTimes hands out a copy of the outer list, while setImmobilizationTimes
     * stores the caller's list itself.
     */
    public ArrayList<ArrayList<Integer>> immobilizationTimes = new ArrayList<>();
    public boolean inTimeWindow;
    /**
     * Starts true and turns false only when a DOORS_PANELS group reports IMMOBILIZED as true;
     * wakeUpVehicle refuses to run while it is false.
     */
    public boolean startAllowed;
    /**
     * Null means the last DOORS_PANELS group carried no VEHICLE_SLEEPING value.
     */
    public Boolean sleepStatus;

    public DeviceImmobilizerControls(VoyoDevice _voyoDevice) {
        voyoDevice = _voyoDevice;
        startAllowed = true;
        immobilizeIfVoyoRemoved = false;
        inTimeWindow = false;
        immobilizerInstalled = true;
        notifyMeta(VoyoError.SUCCESS);
    }

    public void noDeviceConnection() { notifyMeta(VoyoError.NO_DEVICE_CONNECTION); }

    public void handleParamGroup(VehicleParameterGroup _group) {
        if (_group == null) { return; }
        if (_group.getID() == VehicleParamGroupID.DOORS_PANELS) {
            Boolean immobilized = (Boolean)(_group.getValue(VehicleParamID.IMMOBILIZED));
            // A missing IMMOBILIZED value counts as not immobilized: null gives true, false gives
            // true, and only true gives false.
            startAllowed = !((immobilized != null) && immobilized);
            VehicleParameter.OnOff onOff = (VehicleParameter.OnOff) _group.getValue(VehicleParamID.VEHICLE_SLEEPING);
            // A missing value resets the status to unknown rather than keeping the previous
            // reading.
            if (onOff == null) {
                sleepStatus = null;
            } else {
                sleepStatus = onOff == VehicleParameter.OnOff.ON;
            }
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    public VoyoDevice getVoyoDevice() { return voyoDevice; }

    public void onSettingsUpdated(DeviceSettings _ds) {
        // Only these three settings are copied from _ds; anything else in it is ignored here.
        DeviceSetting[] changeValues = new DeviceSetting[] {
                DeviceSetting.IMMOBILIZER_ENABLED,
                DeviceSetting.SCHEDULED_IMMOBILIZER_ENABLED,
                DeviceSetting.PROXIMITY_MOBILIZE};
        boolean changed = false;
        for (DeviceSetting changeValue : changeValues) {
            // The loop does not stop at the first change, so all three settings are always copied,
            // and listeners get a single notification however many of them changed.
            if (voyoDevice.deviceSettings.copySetting(changeValue, _ds)) changed = true;
        }
        if (changed) notifyMeta(VoyoError.SUCCESS);
    }

    public VoyoError allowStart() {
        if (!PermissionStore.getInstance().hasPermission(ClientPermission.IMMOBILIZER)) {
            return VoyoError.NOT_AUTHORIZED;
        }
        OBDDevice obdDevice = voyoDevice.getObdDevice();
        // A missing OBD device and a failed send both yield NO_DEVICE_CONNECTION, so the caller
        // cannot tell them apart.
        if ((obdDevice != null) && obdDevice.sendImmobilize(false)) {
            return VoyoError.SUCCESS;
        } else {
            return VoyoError.NO_DEVICE_CONNECTION;
        }
    }

    public VoyoError cancelStart() {
        if (!PermissionStore.getInstance().hasPermission(ClientPermission.IMMOBILIZER)) {
            return VoyoError.NOT_AUTHORIZED;
        }

        OBDDevice obdDevice = voyoDevice.getObdDevice();
        // Sends immobilize true, the opposite of allowStart.
        if ((obdDevice != null) && obdDevice.sendImmobilize(true)) {
            return VoyoError.SUCCESS;
        } else {
            return VoyoError.NO_DEVICE_CONNECTION;
        }
    }

    public VoyoError wakeUpVehicle(boolean _wakeUp) {
        if (!PermissionStore.getInstance().hasPermission(ClientPermission.IMMOBILIZER)) {
            return VoyoError.NOT_AUTHORIZED;
        }

        // While the vehicle is immobilized, the wake request is refused with NOT_AVAILABLE before
        // any OBD device is looked up.
        if (!startAllowed) {
            return VoyoError.NOT_AVAILABLE;
        } else {
            OBDDevice obdDevice = voyoDevice.getObdDevice();
            if ((obdDevice != null) && obdDevice.sendWakeup(_wakeUp)) {
                return VoyoError.SUCCESS;
            } else {
                return VoyoError.NO_DEVICE_CONNECTION;
            }
        }
    }

    public boolean getStartAllowed() { return startAllowed; }

    public Boolean getSleepStatus() { return sleepStatus; }

    public boolean getImmobilizerInstalled() {
        return immobilizerInstalled;
    }

    public boolean getImmobilizerEnabled() {
        return readSetting(DeviceSetting.IMMOBILIZER_ENABLED);
    }

    public VoyoError setImmobilizerEnabled(boolean value) {
        return applySetting(DeviceSetting.IMMOBILIZER_ENABLED, value);
    }

    public boolean getImmobilizeIfVoyoRemoved() { return immobilizeIfVoyoRemoved; }

    public void setImmobilizeIfVoyoRemoved(boolean _immobilizeIfVoyoRemoved) {
        immobilizeIfVoyoRemoved = _immobilizeIfVoyoRemoved;
    }

    public boolean getAutoMobilize() {
        return readSetting(DeviceSetting.PROXIMITY_MOBILIZE);
    }

    public void setAutoMobilize(boolean _autoMobilize) {
        // The VoyoError from applySetting is discarded, so the caller gets no result.
        applySetting(DeviceSetting.PROXIMITY_MOBILIZE, _autoMobilize);
    }

    public boolean getImmobilizationTimesEnabled() {
        return readSetting(DeviceSetting.SCHEDULED_IMMOBILIZER_ENABLED);
    }

    public void setImmobilizationTimesEnabled(boolean _immobilizationTimesEnabled) {
        applySetting(DeviceSetting.SCHEDULED_IMMOBILIZER_ENABLED, _immobilizationTimesEnabled);
    }

    public List<ArrayList<Integer>> getImmobilizationTimes() {
        // This is a shallow copy: callers can reorder the outer list safely, but the inner lists
        // are shared.
        return new ArrayList<>(immobilizationTimes);
    }

    public void setImmobilizationTimes(ArrayList<ArrayList<Integer>> _immobilizationTimes) {
        immobilizationTimes = _immobilizationTimes;
    }

    public boolean inImmobilizationTimes() { return inTimeWindow; }

    public boolean isImmobilizedDueToSettings() {
        // True when the immobilizer is not installed or its setting is off, for example installed
        // with the setting false gives true.
        return !getImmobilizerInstalled() || !getImmobilizerEnabled();
    }

    public final VoyoError applySetting(DeviceSetting deviceSetting, boolean booleanValue) {
        VoyoError retVal = VoyoError.NOT_AVAILABLE;
        // When setBoolSetting returns false, nothing is pushed to the device, no listener is told,
        // and NOT_AVAILABLE is returned; otherwise the device's result is both returned and sent
        // to listeners.
        if (voyoDevice.deviceSettings.setBoolSetting(deviceSetting, booleanValue, true)) {
            retVal = voyoDevice.applySetting(deviceSetting);
            notifyMeta(retVal);
        }
        return retVal;
    }

    public final boolean readSetting(DeviceSetting deviceSetting) {
        return voyoDevice.deviceSettings.getBoolSetting(deviceSetting);
    }
}
