/*
 * Tracks the door, lock, trunk and auto-key state of one VoyoDevice, and turns user requests into
 * lock, unlock, trunk-open and auto-key commands. State arrives by three routes: raw OBD parameter
 * bytes through parseObdParameters, decoded parameter groups through onParameterGroup, and server
 * JSON through applyServerState. Each route writes into the shared DoorLockController and the
 * config and permission fields, then usually calls notifyMeta so listeners re-read the getters.
 * Commands go over the OBD link when it is connected, and otherwise through the user accounts
 * manager's cellular calls. Auto-key, auto-trunk and the two keyless-availability flags are stored
 * per serial number in DeviceDatabase slots 0 to 3, and are reloaded when the object is built.
 */
package galsavan.voyolibrary;

import app.database.DeviceDatabase;
import app.database.DeviceSettings;
import app.database.DoorLockController;
import app.database.PermissionStore;
import app.database.Visitable;

import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONObject;

import galsavan.voyolibrary.Bluetooth.OBDDevice;
import galsavan.voyolibrary.Bluetooth.OBDParseHelper;
import galsavan.voyolibrary.Enumerations.AutoKeyState;
import galsavan.voyolibrary.Enumerations.ClientPermission;
import galsavan.voyolibrary.Enumerations.DeviceSetting;
import galsavan.voyolibrary.Enumerations.DoorConfiguration;
import galsavan.voyolibrary.Enumerations.DoorState;
import galsavan.voyolibrary.Enumerations.VehicleParamGroupID;
import galsavan.voyolibrary.Enumerations.VehicleParamID;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

/**
 * Listeners registered through VoyoNotifier receive this object and a VoyoError each time
 * notifyMeta fires, whether after a state change or after a failed connection.
 */
public class DeviceDoorControls extends VoyoNotifier<DeviceDoorControls, VoyoError>{
    public static final String logTag = "DeviceDoorControls";

    public final VoyoDevice device;
    public DoorConfiguration doorConfiguration;
    /**
     * Shared with every input route; it is built with a reference back to this object before any
     * flags are restored or states set.
     */
    public DoorLockController doorStates;
    /**
     * Reported by the OBD parameter group and persisted in slot 2; over cellular,
     * getKeylessEntryAvailable ignores it.
     */
    public boolean keylessEntryAvailable = false;
    public boolean keylessTrunkAvailable = false;
    /**
     * Stays null until an OBD_STATUS or DOORS_PANELS group supplies a value; OBD_STATUS may also
     * set it back to null.
     */
    public AutoKeyState autoKeyState = null;
    public boolean autoKeyEnabled;
    public boolean autoTrunkEnabled;
    /**
     * Mirrors the AUTOKEY_ENABLED parameter, unlike autoKeyEnabled, which holds the user's choice;
     * a disconnect clears it.
     */
    public boolean autoKeyActuallyEnabled = false;
    /**
     * A boxed Boolean, so a null is possible; getControlsPermitted reads null as permitted.
     */
    public Boolean controlsPermitted = true;
    public VehicleParameter.ConfigState configState = VehicleParameter.ConfigState.NULL;
    public long trunkOpenTime = 0; //time of the last disconnect (ms), 0 when unset

    /**
     * The order matters: doorStates must exist before restoreStoredFlags, because its callback may
     * notify listeners. Afterwards every door and the trunk start CLOSED on a four-door layout,
     * and listeners are told SUCCESS once.
     */
    public DeviceDoorControls(VoyoDevice device)
    {
        this.device = device;

        doorStates = new DoorLockController(this);

        restoreStoredFlags();

        doorConfiguration = DoorConfiguration.FourDoor;
        doorStates.updateFrontDriverState(DoorState.CLOSED, 2);
        doorStates.setFrontPassengerState(DoorState.CLOSED);
        doorStates.setRearDriverState(DoorState.CLOSED);
        doorStates.setRearPassengerState(DoorState.CLOSED);
        doorStates.setTrunkState(DoorState.CLOSED);

        notifyMeta(VoyoError.SUCCESS);
    }

    public boolean getControlsPermitted() {
        return controlsPermitted != null ? controlsPermitted : true;
    }

    public VehicleParameter.ConfigState getConfigState() {
        // With neither the OBD nor the cellular link up, the result is null rather than the last
        // known state, so a READY check fails while offline.
        if (!device.isObdConnected() && !device.isCellConnected()) return null;
        return configState;
    }

    public AutoKeyState getAutoKeyState() {
        return autoKeyState;
    }

    public VoyoDevice getVoyoDevice() {return device;}

    public boolean getKeylessEntryAvailable(){
        // Over OBD, availability comes from the flag reported by the vehicle. Over cellular it is
        // inferred from the server having supplied a front-driver state. Either route is enough.
        return (device.isObdConnected() && keylessEntryAvailable)
                || (device.isCellConnected() && doorStates.getFrontDriverState() != null);
    }

    public boolean getKeylessTrunkAvailable(){
        return (device.isObdConnected() && keylessTrunkAvailable)
                || (device.isCellConnected() && doorStates.getTrunkState() != null);
    }

    public boolean getKeylessEntryEnabled(){
        return getDeviceSetting(DeviceSetting.LOCK_UNLOCK_ENABLED);
    }

    /**
     * Compares the computed auto-key command before and after the change, and resends it only if
     * it flipped. For example, with auto-key enabled and allowed, switching keyless entry from
     * false to true moves the command from false to true and triggers a send. The send result is
     * not folded into the returned error.
     */
    public VoyoError setKeylessEntryEnabled(boolean value) {
        boolean autoKeyCommand1 = getAutoKeyCommand();
        VoyoError ret = setDeviceSetting(DeviceSetting.LOCK_UNLOCK_ENABLED, value);
        boolean autoKeyCommand2 = getAutoKeyCommand();
        if (autoKeyCommand2 != autoKeyCommand1) sendAutoKeyCommand();   //auto-key command changed, so resend it
        return ret;
    }

    public boolean getAutoKeyAllowed(){
        return getDeviceSetting(DeviceSetting.AUTO_KEY_ALLOWED);
    }

    /**
     * Uses the same before-and-after comparison as setKeylessEntryEnabled, so revoking the
     * allowance while auto-key is on sends a false command.
     */
    public VoyoError setAutoKeyAllowed(boolean value) {
        boolean autoKeyCommand1 = getAutoKeyCommand();
        VoyoError ret = setDeviceSetting(DeviceSetting.AUTO_KEY_ALLOWED, value);
        boolean autoKeyCommand2 = getAutoKeyCommand();
        if (autoKeyCommand2 != autoKeyCommand1) sendAutoKeyCommand();   //auto-key command changed, so resend it
        return ret;
    }


    public boolean getAutoKeyEnabled(){
        return autoKeyEnabled;
    }

    public boolean getAutoKeyActuallyEnabled(){ //read actual auto key status in the parameters
        return autoKeyActuallyEnabled;
    }

    public boolean getAutoTrunkEnabled(){
        return autoTrunkEnabled;
    }

    public DoorConfiguration getDoorConfiguration() {
        return doorConfiguration;
    }

    /**
     * The front-driver state is available over either link; the other three doors below are
     * returned only over OBD and read as null on cellular.
     */
    public DoorState getFrontDriverSide() {
        DoorState dState = null;
        if(device.isObdConnected() || device.isCellConnected())
            dState = doorStates.getFrontDriverState();
        MyLog.v("getFrontDriverSide", "front driver side is " + (dState != null ? dState.toString() : "(null)"));
        return dState;
    }

    public DoorState getFrontPassengerSide() {
        DoorState dState = null;
        if(device.isObdConnected())
            dState = doorStates.getFrontPassengerState();
        MyLog.v(logTag, "front passenger side is "  + (dState != null ? dState.toString() : "(null)"));
        return dState;
    }

    public DoorState getRearDriverSide() {
        DoorState dState = null;
        if(device.isObdConnected())
            dState = doorStates.getRearDriverState();
        MyLog.v(logTag, "rear driver side is "  + (dState != null ? dState.toString() : "(null)"));
        return dState;
    }

    public DoorState getRearPassengerSide() {
        DoorState dState = null;
        if(device.isObdConnected())
            dState = doorStates.getRearPassengerState();
        MyLog.v(logTag, "rear passenger side is "  + (dState != null ? dState.toString() : "(null)"));
        return dState;
    }

    public DoorState getTrunk() {
        // Like the front driver door, the trunk is exposed over both links; with no link it is
        // null.
        if(!device.isObdConnected() && !device.isCellConnected()) return null;
        return doorStates.getTrunkState();
    }

    //true if a lock/unlock time or a trunk time has been recorded
    public boolean hasDoorState() {
        return doorStates.getLockUnlockTime() > 0 || doorStates.getTrunkTime() > 0;
    }

    /**
     * Every condition must hold, and each is logged so a disabled button can be traced. Moving, a
     * config state other than READY, or a null front-driver state each disables locking on its
     * own.
     */
    public boolean lockButtonEnabled() {
        boolean kEnabled = getKeylessEntryEnabled();
        boolean kAvailable = getKeylessEntryAvailable();
        boolean connected = device.isConnected();
        boolean permitted = getControlsPermitted();
        boolean notMoving = !device.isMoving();
        boolean hasConfig = getConfigState() == VehicleParameter.ConfigState.READY;
        boolean hasDoors = getFrontDriverSide() != null;

        MyLog.v(logTag, "keyEnabled is " + kEnabled +
                ", keyAvailable is " + kAvailable +
                ", connected is " + connected +
                ", permitted is " + permitted +
                ", notMoving is " + notMoving +
                ", hasConfig is " + hasConfig +
                ", hasDoors is " + hasDoors);

        return kEnabled && kAvailable && connected && permitted && notMoving && hasConfig && hasDoors;
    }

    public boolean canUseAutoKey(){
        // Auto-key additionally needs the AUTO_KEY_ALLOWED setting, but not controls permission or
        // a stopped vehicle.
        return getKeylessEntryEnabled() && getKeylessEntryAvailable() && getAutoKeyAllowed() && getConfigState() == VehicleParameter.ConfigState.READY;
    }

    public boolean canSetAutoTrunk(){
        return getKeylessEntryEnabled() && getKeylessTrunkAvailable() && getConfigState() == VehicleParameter.ConfigState.READY;
    }

    public boolean openTrunkEnabled() {
        DoorState trunkState = getTrunk();

        // A null or OPEN trunk state disables the button. This includes the interval after a trunk
        // command, when resetTrunkState has cleared the state.
        return canSetAutoTrunk() && getControlsPermitted() && !device.isMoving() && trunkState != null && trunkState != DoorState.OPEN;
    }

    public boolean doorsLocked(){
        DoorState frontDriverSide = getFrontDriverSide();
        // Treats OPEN_LOCKED as locked. A null or UNKNOWN state, as after a disconnect, reads as
        // not locked.
        return frontDriverSide == DoorState.LOCKED || frontDriverSide == DoorState.OPEN_LOCKED;
    }

    /**
     * Without a callback the request is dropped silently. Otherwise checks run in order:
     * permission, then availability, then link. On OBD the callback is answered here. On cellular
     * it is handed to cellularTrunkCommand and not called here, and the boolean result is only
     * logged.
     */
    public void openTrunk(final VoyoErrorCallback cb) {

        if (cb == null) return;

        boolean allowed = PermissionStore.getInstance().hasPermission(ClientPermission.OPEN_TRUNKS);
        if (!allowed) {
            cb.onNotify(VoyoError.NOT_AUTHORIZED);
            return;
        }

        if (!getKeylessTrunkAvailable()) {
            cb.onNotify(VoyoError.NOT_AVAILABLE);
            return;
        }

        if (device.isObdConnected()) {
            OBDDevice obdDevice = device.getObdDevice();

            boolean ok = obdDevice != null && obdDevice.sendTrunkOpen();
            if (!ok) {
                cb.onNotify(VoyoError.NO_DEVICE_CONNECTION);
                MyLog.v(logTag, "Eleof failed to send ble trunk open");
                return;
            }

            // Clears the trunk state and stamps the trunk time, so the trunk reads as unknown
            // until the vehicle next reports it.
            resetTrunkState();

            cb.onNotify(VoyoError.SUCCESS);
            MyLog.v(logTag, "Eleof sent ble trunk open");
        } else {
            boolean ok = VoyoAPI.getInstance().getUserAccountsManager().cellularTrunkCommand(device.getId(), cb);
            MyLog.v(logTag, "Eleof cell trunk open ret " + ok);
        }
    }

    /**
     * Follows the same order of checks and the same split between links as openTrunk, but also
     * requires keyless entry to be enabled, not only available.
     */
    public void actuateLocks(boolean lockDoors, final VoyoErrorCallback cb) {
        MyLog.v(logTag, "Eleof actuateLocks with lockDoors " + lockDoors);

        if (cb == null) return;

        boolean allowed = PermissionStore.getInstance().hasPermission(ClientPermission.LOCK_UNLOCK);
        if (!allowed) {
            cb.onNotify(VoyoError.NOT_AUTHORIZED);
            return;
        }

        if (!getKeylessEntryAvailable() || !getKeylessEntryEnabled()) {
            cb.onNotify(VoyoError.NOT_AVAILABLE);
            return;
        }

        if (device.isObdConnected()) {
            OBDDevice obdDevice = device.getObdDevice();

            boolean ok = obdDevice != null && obdDevice.sendLockUnlock(lockDoors);
            if (!ok) {
                cb.onNotify(VoyoError.NO_DEVICE_CONNECTION);
                MyLog.v(logTag, "Eleof failed to send ble lock/unlock");
                return;
            }

            // Runs only after a successful OBD send, so a failed send leaves the previous lock
            // state untouched.
            updateLockState(lockDoors);

            cb.onNotify(VoyoError.SUCCESS);
            MyLog.v(logTag, "Eleof sent ble lock/unlock");
        } else {
            boolean ok;
            if (lockDoors) {
                // Over cellular the lock direction picks which server command to issue. The
                // callback goes with it, and the outcome is reported through the callback, not
                // here.
                ok = VoyoAPI.getInstance().getUserAccountsManager().cellularLockCommand(device.getId(), cb);
            } else {
                ok = VoyoAPI.getInstance().getUserAccountsManager().cellularUnlockCommand(device.getId(), cb);
            }
            MyLog.v(logTag, "Eleof cell lock/unlock ret " + ok);
        }
    }

    //auto key enabled
    public VoyoError setAutoKeyEnabled(final boolean enabled){
        MyLog.d(logTag, "setAutoKeyEnabled(" + enabled + ")");

        if (!PermissionStore.getInstance().hasPermission(ClientPermission.LOCK_UNLOCK)) {
            return VoyoError.NOT_AUTHORIZED;
        }

        if (!getKeylessEntryAvailable() || !getKeylessEntryEnabled() || !getAutoKeyAllowed())
        {
            return VoyoError.NOT_AVAILABLE;
        }

        autoKeyEnabled = enabled;

        // Sends the combined command from getAutoKeyCommand, not the raw argument, so enabling
        // while keyless entry is off in settings sends false.
        VoyoError err = sendAutoKeyCommand();   //send to ble

        DeviceDatabase.getInstance().remove(new Visitable() {
            @Override
            public void accept(DeviceDatabase db) {
                db.storeControlPanelSetting(device.getDeviceSerialNumber(), 0, enabled);
            }
        });

        notifyMeta(err);
        return err;
    }


    //turn auto trunk open on or off
    //auto-trunk is automatically disabled (set false) after being executed
    public VoyoError setAutoTrunkEnabled(final boolean value) {
        MyLog.d(logTag, "setAutoTrunkEnabled(" + value + ")");

        if (!PermissionStore.getInstance().hasPermission(ClientPermission.OPEN_TRUNKS)) {
            return VoyoError.NOT_AUTHORIZED;
        }

        if (!getKeylessTrunkAvailable()) {
            return VoyoError.NOT_AVAILABLE;
        }

        autoTrunkEnabled = value;
        // Zeroing the timestamp means the next sendPendingCommands skips the one-minute hold that
        // a recent disconnect would otherwise impose.
        trunkOpenTime = 0;  //avoid preventing auto-trunk on reconnect

        DeviceDatabase.getInstance().remove(new Visitable() {
            @Override
            public void accept(DeviceDatabase db) {
                db.storeControlPanelSetting(device.getDeviceSerialNumber(), 1, value);
            }
        });

        notifyMeta(VoyoError.SUCCESS);
        return VoyoError.SUCCESS;
    }

    /**
     * Sets the trunk to null instead of a concrete state and records the current elapsed-realtime
     * time.
     */
    public void resetTrunkState(){
        doorStates.setTrunkState(null);
        doorStates.setTrunkTime(SystemClock.elapsedRealtime());
    }

    /**
     * After an actuation the front driver state is cleared to null, and the time and direction are
     * recorded in the controller for later reports to be weighed against.
     */
    public void updateLockState(boolean locked){
        doorStates.updateFrontDriverState(null, 4);
        doorStates.setLockUnlockTime(SystemClock.elapsedRealtime());
        doorStates.setPostActuated(locked);
    }


    /**
     * Marks everything UNKNOWN rather than null, so getters still report a state object while the
     * real one is unknown.
     */
    public void onDisconnect() {
        doorStates.updateFrontDriverState(DoorState.UNKNOWN, 3);     //set all door states unknown
        doorStates.setFrontPassengerState(DoorState.UNKNOWN);
        doorStates.setRearDriverState(DoorState.UNKNOWN);
        doorStates.setRearPassengerState(DoorState.UNKNOWN);
        doorStates.setTrunkState(DoorState.UNKNOWN);

        autoKeyActuallyEnabled = false;

        // Only non-cellular devices lose control permission. It is restored only when a
        // DOORS_PANELS group carries CONTROLS_PERMITTED.
        if (!device.isCellular()) {
            controlsPermitted = false;      //disallow door controls if OBD disconnects
        }

        // Uses wall-clock milliseconds, unlike the elapsed-realtime trunk and lock times, because
        // sendPendingCommands compares it against System.currentTimeMillis.
        trunkOpenTime = System.currentTimeMillis(); //disallow auto-open if config reports trunk open

        notifyMeta(VoyoError.NO_DEVICE_CONNECTION);
    }


    public void sendPendingCommands(OBDDevice obdDevice){ //send command and reset command to false for trunk open commands
        boolean notify = false;
        // Example: a disconnect at time T followed by a reconnect at T plus 30 seconds skips the
        // trunk open and keeps the request pending. At T plus 90 seconds the 60000 ms window has
        // passed, so it sends. A zero timestamp always passes.
        if (autoTrunkEnabled && (trunkOpenTime == 0 || (System.currentTimeMillis() - trunkOpenTime) > (60 * 1000))) {    //don't send auto-trunk within a minute of the last disconnect
            obdDevice.sendTrunkOpen();
            // Auto-trunk is one-shot: it is cleared and persisted in slot 1 as soon as the open is
            // sent, whatever sendTrunkOpen returned.
            autoTrunkEnabled = false;
            DeviceDatabase.getInstance().remove(new Visitable() {
                @Override
                public void accept(DeviceDatabase database) {
                    database.storeControlPanelSetting(device.getDeviceSerialNumber(), 1, autoTrunkEnabled);
                }
            });
            notify = true;
        }

        // Auto-key is only ever pushed as true here; turning it off relies on sendAutoKeyCommand
        // from the setters.
        if (getAutoKeyCommand()) {
            obdDevice.sendAutoKey(true);
        }

        if (notify) {
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    /**
     * The parameter list is read through OBDParseHelper; u8 returns null when a byte is absent,
     * and both absent cases are handled below.
     */
    public void parseObdParameters(ArrayList<Integer> parameters) {
        OBDParseHelper parser = new OBDParseHelper(parameters);

        //broadcast state
        Integer lockByte;
        // Starts true, so listeners are notified when the lock byte is missing or its lock bits
        // carry a value that changes nothing. Only a rejected front-driver update suppresses the
        // notification, even if configState changed.
        boolean frontDriverUpdate = true;
        if ((lockByte = parser.u8(32)) != null) {
            // Bits 2 and 3 give the lock state. For example, a byte of 0x05 masks to 4 and yields
            // LOCKED, while 8 and 0xC leave the current state as it is.
            switch (lockByte & 0xC) {
                case 0:
                    frontDriverUpdate = doorStates.updateFrontDriverState(DoorState.CLOSED, 6);
                    break;
                case 4:
                    frontDriverUpdate = doorStates.updateFrontDriverState(DoorState.LOCKED, 5);
                    break;
                case 8:
                    break;
                case 0xC:
                    break;
            }

            // Bits 0 and 1 give the trunk. For 0x05 the mask gives 1, so the trunk is OPEN; values
            // 2 and 3 change nothing.
            switch (lockByte & 3) {
                case 0:
                    doorStates.setTrunkState(DoorState.CLOSED);
                    break;
                case 1:
                    doorStates.setTrunkState(DoorState.OPEN);
                    break;
                case 2:
                case 3:
                    break;
            }
        }

        Integer configByte = parser.u8(35);

        MyLog.v(logTag, "configByte is " + (configByte != null ? configByte : "(null)"));


        if (configByte != null) {
            // The low three bits select the config state. A value of 7, like a missing byte,
            // resets the state to NULL, and so disables lock and auto-key controls.
            switch (configByte & 7) {
                case 0:
                    configState = VehicleParameter.ConfigState.NULL;
                    break;
                case 1:
                    configState = VehicleParameter.ConfigState.DETECTING_VIN;
                    break;
                case 2:
                    configState = VehicleParameter.ConfigState.SENDING_VIN;
                    break;
                case 3:
                    configState = VehicleParameter.ConfigState.LOADING;
                    break;
                case 4:
                    configState = VehicleParameter.ConfigState.READY;
                    break;
                case 5:
                    configState = VehicleParameter.ConfigState.FAILED;
                    break;
                case 6:
                    configState = VehicleParameter.ConfigState.SELF_TEST;
                    break;
                default:
                    configState = VehicleParameter.ConfigState.NULL;
                    break;
            }
        } else {
            configState = VehicleParameter.ConfigState.NULL;
        }

        //notify of any state change
        if (frontDriverUpdate) {
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    //json["lock_state"] (bool), ["trunk_state"] (bool), ["config_ready"] (bool)
    public void applyServerState(JSONObject response) {
        try {
            DoorState lockState = response.isNull("lock_state") ? null : (response.getBoolean("lock_state") ? DoorState.LOCKED : DoorState.CLOSED);
            doorStates.updateFrontDriverState(lockState, 7);
            DoorState trunkState = response.isNull("trunk_state") ? null : (response.getBoolean("trunk_state") ? DoorState.OPEN : DoorState.CLOSED);
            doorStates.setTrunkState(trunkState);

            configState = response.isNull("config_ready") || !response.getBoolean("config_ready") ? VehicleParameter.ConfigState.NULL : VehicleParameter.ConfigState.READY;

            notifyMeta(VoyoError.SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only DOORS_PANELS, OBD_STATUS, VIN, KEY_TRANSMISSION and VHS_RPM_ECON reach a notification;
     * any other group returns silently.
     */
    public void onParameterGroup(VehicleParameterGroup pg) {
        if (pg == null) {
            return;
        }

        if (pg.getID() == VehicleParamGroupID.DOORS_PANELS) {
            // The front-left door is built with DoorState.fromParameters directly, which is the
            // same call doorStateFrom makes for the other doors.
            DoorState frontLeft = DoorState.fromParameters(pg.getParameter(VehicleParamID.DRIVER_DOOR), pg.getParameter(VehicleParamID.DRIVER_LOCK));
            DoorState frontRight = doorStateFrom(pg, VehicleParamID.PASS_DOOR, VehicleParamID.PASS_LOCK);
            DoorState rearLeft = doorStateFrom(pg, VehicleParamID.RL_DOOR, VehicleParamID.RL_LOCK);
            DoorState rearRight = doorStateFrom(pg, VehicleParamID.RR_DOOR, VehicleParamID.RR_LOCK);
            DoorState trunk = doorStateFrom(pg, VehicleParamID.TRUNK, VehicleParamID.TRUNK_LOCK);
            updateDoorStates(frontLeft, frontRight, rearLeft, rearRight, trunk);

            boolean entryAvailable = isControlAvailable(pg, VehicleParamID.LOCK_CONTROLS);
            boolean trunkAvailable = isControlAvailable(pg, VehicleParamID.TRUNK_CONTROL);
            // Availability is written to the database only when it differs from the current flag,
            // so repeated identical reports cost no writes.
            if (entryAvailable != keylessEntryAvailable) {
                keylessEntryAvailable = entryAvailable;
                MyLog.v("keyless", "storing keylessEntryAvailable: " + keylessEntryAvailable);
                DeviceDatabase.getInstance().remove(new Visitable() {
                    @Override
                    public void accept(DeviceDatabase database) {
                        database.storeControlPanelSetting(device.getDeviceSerialNumber(), 2, keylessEntryAvailable);
                    }
                });
            }
            if (trunkAvailable != keylessTrunkAvailable) {
                keylessTrunkAvailable = trunkAvailable;
                MyLog.v("keyless", "storing keylessTrunkAvailable: " + keylessTrunkAvailable);
                DeviceDatabase.getInstance().remove(new Visitable() {
                    @Override
                    public void accept(DeviceDatabase database) {
                        database.storeControlPanelSetting(device.getDeviceSerialNumber(), 3, keylessTrunkAvailable);
                    }
                });
            }

            autoKeyActuallyEnabled = isParameterTrue(pg, VehicleParamID.AUTOKEY_ENABLED);

            AutoKeyState akState = (AutoKeyState)pg.getValue(VehicleParamID.AUTOKEY_STATE);
            if (akState != null) {
                // A DISABLED report is ignored while the local state is ENABLING, so an enable in
                // progress is not undone by a stale report. Any other reported state overwrites
                // the field.
                if (akState != AutoKeyState.DISABLED || autoKeyState != AutoKeyState.ENABLING) {
                    autoKeyState = akState;
                }
            }

            Boolean controlsAllowedState = (Boolean)pg.getValue(VehicleParamID.CONTROLS_PERMITTED);
            if (controlsAllowedState != null) {
                controlsPermitted = controlsAllowedState;
            }
        } else if (pg.getID() == VehicleParamGroupID.OBD_STATUS) {
            // Unlike the DOORS_PANELS branch, this assigns the values even when they are null,
            // which can clear both fields.
            autoKeyState = (AutoKeyState)pg.getValue(VehicleParamID.AUTOKEY_STATE);
            configState = (VehicleParameter.ConfigState)pg.getValue(VehicleParamID.CONFIG_STATE);
            notifyMeta(VoyoError.SUCCESS);
            return;
        } else if (pg.getID() == VehicleParamGroupID.KEY_TRANSMISSION || pg.getID() == VehicleParamGroupID.VHS_RPM_ECON) {
            //No Op
        } else if (pg.getID() == VehicleParamGroupID.VIN) {
            MyLog.v(logTag, "Joarg resetting config state to sending vin");
            // A VIN group moves the config back to SENDING_VIN, which disables every control gated
            // on READY until a new config state arrives.
            configState = VehicleParameter.ConfigState.SENDING_VIN;
            notifyMeta(VoyoError.SUCCESS);
            return;
        } else {
            return;
        }

        //notify of any state change
        notifyMeta(VoyoError.SUCCESS);
    }

    /**
     * The argument must not be null, because its toString is called for logging before any copy.
     * Only the three listed settings are copied. Listeners are notified once if at least one of
     * them changed, however many did.
     */
    public void applyServerDeviceSettings(DeviceSettings deviceSettingsFromServer) {
        //copy the listed server device settings to the local device

        MyLog.v(logTag, "Tioko deviceSettingsFromServer: " + deviceSettingsFromServer.toString());

        boolean anyUpdate = false;
        DeviceSetting[] settings = { DeviceSetting.AUTO_KEY_ALLOWED, DeviceSetting.LOCK_UNLOCK_ENABLED, DeviceSetting.KEY_DRIVER_DOOR };

        for (DeviceSetting setting : settings) {

            //copy setting from cloud
            boolean updateResult = device.deviceSettings.copySetting(setting, deviceSettingsFromServer);
            if (updateResult) {
                MyLog.v(logTag, "Tioko updated for setting " + setting.toString());
                anyUpdate = true;
            }
        }

        if (anyUpdate) {
            MyLog.v(logTag, "Tioko firing callbacks");
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    /**
     * Declared final because the constructor calls it, so a subclass cannot override it and run
     * against a half-built object. The stored flags overwrite the field defaults.
     */
    public final void restoreStoredFlags() {
        //load stored door flags per device id from db
        DeviceDatabase.getInstance().remove(new Visitable() {
            @Override
            public void accept(DeviceDatabase db) {
                boolean[] flags = db.getControlPanelSettings(device.getDeviceSerialNumber());

                // Indices 0-3 match the storeControlPanelSetting calls: auto-key, auto-trunk, keyless entry
                // available, keyless trunk available. Listeners are notified once the flags are
                // loaded.
                autoKeyEnabled = flags[0];
                autoTrunkEnabled = flags[1];
                keylessEntryAvailable = flags[2];
                keylessTrunkAvailable = flags[3];

                notifyMeta(VoyoError.SUCCESS);
            }
        });
    }

    /**
     * Returns NEGATIVE_SUCCESS without notifying when the value was already set. Only a real
     * change applies the setting to the device and notifies with the result of applying it.
     */
    public final VoyoError setDeviceSetting(DeviceSetting setting, boolean value) {
        boolean settingChanged = device.deviceSettings.setBoolSetting(setting, value, true);
        VoyoError ret = VoyoError.NEGATIVE_SUCCESS;
        if (settingChanged) {
            ret = device.applySetting(setting);

            notifyMeta(ret);
        }

        return ret;
    }

    public final boolean getDeviceSetting(DeviceSetting setting){
        return device.deviceSettings.getBoolSetting( setting);
    }

    /**
     * Sends the computed command rather than a caller's value. Having no OBD device and a rejected
     * send both give NEGATIVE_SUCCESS.
     */
    public final VoyoError sendAutoKeyCommand() {
        boolean value = getAutoKeyCommand();
        VoyoError err = VoyoError.SUCCESS;
        OBDDevice obdDevice = device.getObdDevice();
        boolean sent = obdDevice != null && obdDevice.sendAutoKey(value);
        if (!sent) {
            err = VoyoError.NEGATIVE_SUCCESS;
        }
        return err;

    }

    public boolean getAutoKeyCommand() {       //only true if auto key is allowed, enabled, and keyless entry is enabled
        return autoKeyEnabled && getAutoKeyAllowed() && getKeylessEntryEnabled();
    }

    public final DoorState doorStateFrom(VehicleParameterGroup pg, VehicleParamID doorId, VehicleParamID lockId) {
        return DoorState.fromParameters(pg.getParameter(doorId), pg.getParameter(lockId));
    }


    /**
     * A missing or invalid parameter counts as unavailable. AVAILABLE and AVAILABLE_INDEPENDENT
     * both count as available.
     */
    public final boolean isControlAvailable(VehicleParameterGroup pg, VehicleParamID id) {
        VehicleParameter p = pg.getParameter(id);
        if (p == null || !p.isValid()) return false;

        Object v = p.getValue();
        return v == VehicleParameter.Control.AVAILABLE || v == VehicleParameter.Control.AVAILABLE_INDEPENDENT;
    }


    /**
     * Compares the value to a boxed true, so a valid parameter holding any non-Boolean value reads
     * as false.
     */
    public final boolean isParameterTrue(VehicleParameterGroup pg, VehicleParamID id) {
        VehicleParameter p = pg.getParameter(id);
        if (p == null || !p.isValid()) return false;

        return p.getValue().equals(true);
    }

    public final void updateDoorStates(DoorState frontLeft, DoorState frontRight, DoorState rearLeft, DoorState rearRight, DoorState trunk) {
        // The number passed with each front-driver update is forwarded to the controller
        // unchanged. The three remaining doors change only when the controller accepts the
        // front-driver state.
        if (doorStates.updateFrontDriverState(frontLeft, 8)) {  //other doors only follow an accepted front driver update
            doorStates.setFrontPassengerState(frontRight);
            doorStates.setRearDriverState(rearLeft);
            doorStates.setRearPassengerState(rearRight);
        }

        // The trunk time is zeroed on every door report, ending any hold that resetTrunkState
        // started, before the trunk state is written.
        doorStates.setTrunkTime(0); //clear trunk time before applying the trunk state

        doorStates.setTrunkState(trunk);
    }
}
