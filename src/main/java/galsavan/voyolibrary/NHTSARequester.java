package galsavan.voyolibrary;

import android.os.AsyncTask;

import org.json.JSONObject;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

/**
 * Background task that, given an auth token, asks the device's diagnostic controls for the
 * historical scan of each given date with scanCallback as receiver, and turns any published JSON
 * into parsed recalls whose count goes to recallCountCallback.
 */
public class NHTSARequester extends AsyncTask<Long, JSONObject, VoyoError> {
    public static final String LOG_TAG = NHTSARequester.class.getSimpleName();

    public VoyoDevice device;
    public String vehicleIdentifier, authToken;
    public VoyoCallback<Integer, VoyoError> recallCountCallback;
    public VoyoCallback<VoyoScanPro, VoyoError> scanCallback;

    @Override
    public VoyoError doInBackground(Long... scanDates) {
        if (authToken == null) {
            // reportError runs here inside doInBackground, so recallCountCallback receives 0 with
            // AUTHORIZATION_INVALID on the background thread.
            return reportError(VoyoError.AUTHORIZATION_INVALID);
        }
        for (Long scanDate : scanDates) {
            if (scanDate != null) {
                device.getDiagnosticControls().getHistoricalScan(scanDate, scanCallback);
            }
        }
        return VoyoError.NEGATIVE_SUCCESS;
    }

    @Override
    public void onProgressUpdate(JSONObject... jsonObjects) {
        int totalFound = 0;
        for (JSONObject jsonObject : jsonObjects) {
            // Each call overwrites totalFound, so with several objects only the count from the
            // last one is reported.
            totalFound = NHTSARecall.parseRecalls(jsonObject, device, vehicleIdentifier);
        }
        recallCountCallback.onNotify(totalFound, VoyoError.RECEIVED_NHTSA);
    }

    @Override
    public void onPostExecute(VoyoError status) {
        MyLog.v(LOG_TAG, "GET request for DTC data completed w/ status " + status);
    }

    /**
     * Notifies with a count of 0 when a callback is set, and returns the same error so callers can
     * return it directly.
     */
    public final VoyoError reportError(VoyoError error) {
        if (recallCountCallback != null) {
            recallCountCallback.onNotify(0, error);
        }
        return error;
    }
}
