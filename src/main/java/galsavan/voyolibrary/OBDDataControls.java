package galsavan.voyolibrary;

import android.os.SystemClock;

import java.util.ArrayList;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

/**
 * Sync/Asynch logic to obtain OBD data from the server
 */
public class OBDDataControls extends VoyoNotifier<OBDDataInfo, VoyoError>{

    //Log Tag
    public static final String TAG = "OBDDataControls";

    //Device that is associated with these OBD Data Controls
    public final VoyoDevice device;

    //What info was last received
    public OBDDataInfo info;

    //Requester which fetches OBD data while callbacks are registered
    public KotlinOBDDataRequester requester;

    //Last time info was requested
    public long lastRequestTime = 0;

    //Last time info was received
    public long lastInfoTime = 0;

    //Constructor
    public OBDDataControls(VoyoDevice device){
        this.device = device;
    }

    /**
     * Gets whether the OBD data should be requested again
     * @return
     * True if sufficient time elapsed between requests for info
     * False if an update should not occur
     */
    public boolean shouldRequest(){
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            // A request is due when nothing has been received yet or more than 60000 ms have
            // passed since the last one. The timestamp is claimed inside the lock, so concurrent
            // callers see only one true per window.
            boolean request = info == null || now - lastRequestTime > 60000L; // 1 minute
            if (request) {
                lastRequestTime = now;
            }
            return request;
        }
    }


    public boolean isCellConnected() {
        synchronized (this) {
            // Cell connectivity counts only while the stored info is under 60000 ms old; older
            // info reads as not connected even if its flag is set.
            return info != null && info.isCell_connected() && (SystemClock.elapsedRealtime() - lastInfoTime) < 60000L;
        }
    }

    /**
     * Force a get succeed at some point in the near future.
     */
    public void markRequestDue(){
        synchronized (this) {
            // Backdating by 57000 ms against the 60000 ms window makes shouldRequest return true
            // about 3 seconds from now instead of at once.
            lastRequestTime = SystemClock.elapsedRealtime() - 57000L;
        }
    }

    public void updateFromSerials(ArrayList<Integer> serialValues){
        synchronized (this) {
            if (info != null) {
                // Existing info is updated in place with old values preserved, so fields missing
                // from this frame keep their last value.
                info.parseLiveData(serialValues, getDeviceId(), true);
            } else {
                info = new OBDDataInfo(serialValues, getDeviceId() );
            }
            lastInfoTime = SystemClock.elapsedRealtime();
            // Listeners are notified while this object's lock is held, so a callback that calls
            // back into these controls from another thread would wait.
            notifyCurrentInfo();
        }
    }

    public void reset() {
        synchronized (this) {
            info = null;
            // Zeroing the request time together with clearing info makes the next shouldRequest
            // return true.
            lastRequestTime = 0;
        }
    }

    public void setInfo(OBDDataInfo info) {
        synchronized (this) {
            this.info = info;
            lastInfoTime = SystemClock.elapsedRealtime();
            notifyCurrentInfo();
        }
    }

    public void notifyDoorControls() {
        synchronized (this) {
            notifyCurrentInfo();
            // Door controls get a SUCCESS result only when the device reports it should reconnect.
            if (device.shouldReconnect()) {
                device.getDoorControls().notifyMeta(VoyoError.SUCCESS);
            }
        }
    }


    // No-op
    public void getOBDData(VoyoCallback<OBDDataInfo, VoyoError> callbackToUI, Integer... allTheSerials){}




    @Override
    public void callbackAdded(VoyoCallback<OBDDataInfo, VoyoError> callback) {
        MyLog.d(TAG, "Callback added for  " + device.toString() +", count of callbacks: " + countCallbacks());

        // Only one requester is kept; any existing one is stopped before it is replaced.
        if(requester != null) {
            MyLog.w(TAG, "requester should be null, STOP");
            requester.stop();
        }

        String authToken = VoyoAPI.getInstance().getUserAccountsManager().getVoyoUserAccount().getAuthTokenAsString();
        this.requester = new KotlinOBDDataRequester(device, authToken);
    }

    @Override
    public void callbackRemoved(VoyoCallback<OBDDataInfo, VoyoError> callback){
        MyLog.d(TAG, "Callback removed for " + device.toString() + ", count of callbacks " + countCallbacks());
        // The requester stops only when the last callback is removed.
        if(requester != null && countCallbacks() == 0) {
            MyLog.v(TAG, "stop requester");
            requester.stop();
            requester = null;
        }
    }


    /**
     * Function which manages sending current info to all active callbacks
     */
    public final void notifyCurrentInfo(){
        //First notify callbacks of data which is stored locally
        if(info != null){
            notify(info, VoyoError.SUCCESS);
        }
    }

    public final int getDeviceId() {
        // Returns 0 when there is no device.
        return device != null ? device.getId() : 0;
    }

}
