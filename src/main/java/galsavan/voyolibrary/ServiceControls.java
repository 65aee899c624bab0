/*
 * Tracks whether internet, Bluetooth, location services and location permission are available, and
 * tells listeners through notifyMeta whenever one of them changes value. It also schedules PARKED
 * notifications for users and devices on the main thread, one per identifier in pendingRunnables,
 * after a one-minute delay that can be switched off. Internet changes tie the two together:
 * regaining internet cancels every pending PARKED notification, while losing it notifies driving
 * users and devices and turns the delay back on.
 */
package galsavan.voyolibrary;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import galsavan.voyolibrary.Enumerations.DrivingState;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

/**
 * Class which contains information about whether the key services of the system are in use.
 * Basic getter/setter methods are included for the different system services. */
public class ServiceControls extends VoyoNotifier<ServiceControls,VoyoError> {

    /** Whether or not the Internet is available */
    public boolean internetOn;

    /** Whether the Bluetooth is available */
    public boolean bluetoothOn;

    /** Whether Location Services are activated */
    public boolean locationOn;

    /**
     * Whether location permission is granted, kept apart from locationOn, which tracks whether the
     * service itself is switched on.
     */
    public boolean locationGranted;

    /**
     * Holds at most one pending PARKED task per identifier, keyed by BasicIdentifier equality; the
     * map also serves as the lock guarding delayEnabled.
     */
    public final HashMap<BasicIdentifier, Runnable> pendingRunnables = new HashMap<>();
    /**
     * Bound to the main looper, so scheduled tasks run on the UI thread whichever thread schedules
     * them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean delayEnabled = true;
    public static final String TAG = "ServiceControls";

    public void setBluetoothStatus(boolean bluetoothEnabled, int caller) {
        MyLog.v(TAG, "old bluetooth " + bluetoothOn + ", new bluetooth " + bluetoothEnabled + ", caller " + caller);
        // Listeners hear only real changes; setting the same value again just logs, and caller
        // appears only in the log.
        boolean changedValue = bluetoothOn != bluetoothEnabled;
        bluetoothOn = bluetoothEnabled;
        if (changedValue) {
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    public void setLocationGrantedStatus(boolean locationGranted, int caller) {
        MyLog.v(TAG, "old locGranted " + this.locationGranted + ", new locGranted " + locationGranted + ", caller " + caller);
        boolean changedValue = this.locationGranted != locationGranted;
        this.locationGranted = locationGranted;
        if (changedValue) {
            notifyMeta(VoyoError.SUCCESS);
        }
    }


    public void setLocationEnabledStatus(boolean locationEnabled, int caller) {
        MyLog.v(TAG, "old locEnabled " + locationOn + ", new locEnabled " + locationEnabled + ", caller " + caller);
        boolean changedValue = locationOn != locationEnabled;
        locationOn = locationEnabled;
        if (changedValue) {
            notifyMeta(VoyoError.SUCCESS);
        }
    }

    public void setInternetStatus(boolean internetStatus, int caller) {
        MyLog.v(TAG, "old internet " + internetOn + ", new internet " + internetStatus + ", caller " + caller);
        boolean changedValue = internetOn != internetStatus;
        internetOn = internetStatus;
        if (changedValue) {
            notifyMeta(VoyoError.SUCCESS);
            if (internetStatus) {
                // Regaining internet drops every pending PARKED task, so those entities get no
                // PARKED result from them.
                clearDrivingEntities();
            } else {
                VoyoUser.notifyDrivingUsersDisconnected(this);
                VoyoDevice.notifyDrivingDevices(this);
                // Losing internet restores the one-minute delay for PARKED tasks scheduled after
                // this point.
                setDelayEnabled(true);
            }
        }
    }
    public void scheduleParked(BasicIdentifier identifier) {
        synchronized (pendingRunnables) {
            // A second call for an identifier that already has a pending task does nothing, so the
            // first schedule's timing stands.
            if (!pendingRunnables.containsKey(identifier)) {
                Runnable scheduledTask = new Runnable() {
                    @Override
                    public void run() {
                        // Only VoyoUser and VoyoDevice identifiers receive a PARKED result; any
                        // other type just removes its own entry.
                        if ( identifier instanceof VoyoUser) {
                            ((VoyoUser)identifier).userDrivingState.notifyResult(DrivingState.PARKED);
                        } else if ( identifier instanceof  VoyoDevice){
                            ((VoyoDevice)identifier).deviceDrivingState.notifyResult(DrivingState.PARKED);
                        }
                        // Runs later on the main thread, after the scheduling lock was released,
                        // so it takes the lock again before removing itself.
                        synchronized (pendingRunnables) {
                            pendingRunnables.remove(identifier);
                        }
                    }
                };
                pendingRunnables.put(identifier, scheduledTask);
                // delayEnabled is read under the same lock setDelayEnabled uses, so each task sees
                // one settled choice: post now, or post after 60000 ms.
                if (!delayEnabled) {
                    handler.post(scheduledTask);
                } else {
                    handler.postDelayed(scheduledTask, 60000L);
                }
            }

        }
    }

    /**
     * enableDelay tells this to delay executing the idle runnable by one minute.
     * When false it tells it to immediately execute.
     */
    public void setDelayEnabled(boolean enable) {
        MyLog.v(TAG, "enableDelay is " + enable);
        synchronized (pendingRunnables) {
            delayEnabled = enable;
        }
    }
    /** @see #bluetoothOn */
    public boolean bluetoothEnabled(){
        return bluetoothOn;
    }

    /** @see #locationOn */
    public boolean locationEnabled() { return locationOn; }

    public boolean locationGranted() { return locationGranted; }

    /** @see #internetOn */
    public boolean internetEnabled(){
        return internetOn;
    }

    /**
     * Cancels tasks that have not yet run and empties the map under the lock, so a later
     * scheduleParked for the same identifier starts a fresh task.
     */
    public final void clearDrivingEntities( ) {
        MyLog.v(TAG, "clear driving entities");
        synchronized (pendingRunnables) {
            Runnable runnable;
            for (BasicIdentifier identifier : pendingRunnables.keySet()) {
                if ((runnable = pendingRunnables.get(identifier)) != null) {
                    handler.removeCallbacks(runnable);
                }
            }
            pendingRunnables.clear();
        }


    }
}
