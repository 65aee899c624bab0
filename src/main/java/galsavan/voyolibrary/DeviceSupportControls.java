/*
 * Caches the device's support info and asks for it when it is missing. applySupportInfo stores a
 * non-null result and notifies listeners. hasSupport reports whether info is cached and, when it
 * is not, re-requests at most once every 5 seconds. reset requests at once. refreshOdometerSupport
 * derives odometer support from the cache and notifies only when that value changes.
 */
package galsavan.voyolibrary;

import android.os.SystemClock;

import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

public class DeviceSupportControls extends VoyoNotifier<DeviceSupportInfo, VoyoError> {
    public static final String TAG = "DeviceSupportControls";
    public long lastRequestTime;
    public VoyoDevice voyoDevice;
    public DeviceSupportInfo supportInfo;
    /**
     * Null means odometer support is either not needed or not yet known.
     */
    public Boolean odometerSupported;

    public DeviceSupportControls(VoyoDevice _voyoDevice) {
        lastRequestTime = 0;
        odometerSupported = null;
        this.voyoDevice = _voyoDevice;
    }

    public void reset() {
        // Clears the cache and requests straight away, skipping the 5-second wait that hasSupport
        // applies.
        supportInfo = null;
        requestSupportInfo();
    }

    public void applySupportInfo(DeviceSupportInfo result) {
        if (result != null) {
            supportInfo = result;
            notify(supportInfo, VoyoError.SUCCESS);
        }
    }

    // Requests the support info again if none arrived within 5 seconds of the last request
    public boolean hasSupport() {
        if (supportInfo == null) {
            // A value of 0 means no request yet. Otherwise elapsedRealtime is used as a monotonic
            // clock: a request at 10000 ms followed by a check at 14000 ms gives 4000, which is
            // not over 5000, so no new request is sent.
            if (lastRequestTime == 0 ||
                    (SystemClock.elapsedRealtime() - lastRequestTime) > 5000) {
                requestSupportInfo();
            }
            return false;
        }
        return true;
    }


    public void refreshOdometerSupport() {
        boolean configReady =
                (voyoDevice.getDoorControls().getConfigState() == VehicleParameter.ConfigState.READY);

        // Because && binds tighter than ||, this reads as READY, or else NULL config together with
        // not connected and nothing buffered.
        boolean needSupport =
                (configReady ||
                        (voyoDevice.getDoorControls().getConfigState() == VehicleParameter.ConfigState.NULL) &&
                                (voyoDevice.getConnectionState() != ConnectionState.CONNECTED) &&
                                (voyoDevice.getPercentBuffered() <= 0.0));
        // Null when support is not needed or no info is cached; hasSupport may start a request as
        // a side effect.
        Boolean nowOdometerSupported = (needSupport && hasSupport()) ? supportInfo.isSupported("Odometer") : null;
        // Listeners are notified on every change, including changes to or from null.
        if (nowOdometerSupported != odometerSupported) {
            odometerSupported = nowOdometerSupported;
            notify(supportInfo, VoyoError.SUCCESS);
        }
    }

    @Override
    public void callbackAdded(VoyoCallback<DeviceSupportInfo, VoyoError> callback) {
        MyLog.d(TAG, "Callback added");
        // A new callback receives cached info at once; without cached info, hasSupport may trigger
        // a request instead.
        if (hasSupport()) {
            notify(supportInfo, VoyoError.SUCCESS);
        }
    }

    public final void requestSupportInfo() {
        String token = VoyoAPI.getInstance().getUserAccountsManager().getVoyoUserAccount().getAuthTokenAsString();
        new KotlinDeviceSupportRequester(voyoDevice, token);
        // The timestamp is taken after the requester is created, so it is what throttles the next
        // request from hasSupport.
        lastRequestTime = SystemClock.elapsedRealtime();
    }
}
