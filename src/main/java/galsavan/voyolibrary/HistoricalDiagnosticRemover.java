/*
 * Deletes one stored diagnostic scan on the server and then on the device. doInBackground sends a
 * GET for the first valid date and publishes the JSON reply. onProgressUpdate reads it on the UI
 * thread. When its "success" field is positive, notifyResult deletes the matching local scan
 * through the device's diagnostic controls before the callback hears SUCCESS. A failed connection
 * or read ends the task with NO_SERVER_CONNECTION, which onPostExecute forwards to the callback.
 * device, authToken and callback must be set before execute.
 */
package galsavan.voyolibrary;

import app.database.ImageClient;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

public class HistoricalDiagnosticRemover extends AsyncTask<Long, JSONObject, VoyoError> {
    public static final String LOG_TAG = HistoricalDiagnosticRemover.class.getSimpleName();

    public VoyoDevice device;
    /**
     * Set from the first accepted date; notifyResult uses it to pick which local scan to delete.
     */
    public Long scanDate;
    public String authToken;
    public VoyoErrorCallback callback;

    @Override
    public VoyoError doInBackground(Long... scanDates) {
        if (device == null || authToken == null) {
            return VoyoError.NO_SERVER_CONNECTION;
        }
        for (Long requestDate : scanDates) {
            // Once scanDate holds a value every further date is skipped, so one task sends at most
            // one delete request; null and negative dates are skipped as well.
            if (requestDate == null || requestDate < 0 || scanDate != null) {
                MyLog.v(LOG_TAG, "scan date is invalid");
                continue;
            }
            MyLog.v(LOG_TAG, "scan date is " + requestDate);
            scanDate = requestDate;
            String specUrl = String.format("https://prod001.telematics.example/deleteScan.php?obd_serial=%s&auth_token=%s&time=%s&format=json",
                    String.valueOf(device.getDeviceSerialNumber()), authToken, String.valueOf(requestDate));
            HttpsURLConnection connection = ImageClient.openConnection(specUrl);
            // keep the auth token out of the log
            String loggedUrl = authToken.isEmpty() ? specUrl : specUrl.replace(authToken, "***");
            if (connection == null) {
                MyLog.d(LOG_TAG, "Failed to connect to: " + loggedUrl);
                return VoyoError.NO_SERVER_CONNECTION;
            }
            MyLog.v(LOG_TAG, "made connection with specUrl " + loggedUrl);
            try {
                connection.setRequestMethod("GET");
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                // The reply must be a single JSON object; a parse error lands in the catch and
                // ends the task with NO_SERVER_CONNECTION.
                publishProgress(new JSONObject(result.toString()));
                reader.close();
            } catch (Exception exception) {
                MyLog.e(LOG_TAG, "exception thrown in doInBackground(): " + exception.toString());
                return VoyoError.NO_SERVER_CONNECTION;
            }
            connection.disconnect();
        }
        // onPostExecute does not notify for this status, so a completed request is reported only
        // through onProgressUpdate.
        return VoyoError.NEGATIVE_SUCCESS;
    }

    @Override
    public void onProgressUpdate(JSONObject... jsonObjects) {
        try {
            for (JSONObject jsonObject : jsonObjects) {
                MyLog.v(LOG_TAG, "jsonObject is " + jsonObject.toString());
                // A missing, null or non-positive "success" value counts as failure, e.g.
                // {"success":0} gives UNKNOWN_ERROR.
                boolean success = !jsonObject.isNull("success") && jsonObject.getInt("success") > 0;
                notifyResult(success ? VoyoError.SUCCESS : VoyoError.UNKNOWN_ERROR);
            }
        } catch (Exception exception) {
            MyLog.v(LOG_TAG, "exception thrown when parsing json: " + exception.toString());
            notifyResult(VoyoError.UNKNOWN_ERROR);
        }
    }

    @Override
    public void onPostExecute(VoyoError status) {
        MyLog.v(LOG_TAG, "GET request for DTC data completed w/ status " + status);
        // A failure ends the task with its status, which reaches the callback here on the UI thread.
        if (status == VoyoError.NO_SERVER_CONNECTION) {
            notifyResult(status);
        }
        // With the callback cleared, any later notifyResult call does nothing.
        this.callback = null;
    }

    public final void notifyResult(VoyoError status) {
        if (callback != null) {
            if (status == VoyoError.SUCCESS) {
                DeviceDiagnosticControls diagControls = device.getDiagnosticControls();
                // Falls back to 1 when scanDate was never set.
                long successDate = 1;
                if (scanDate != null) {
                    successDate = scanDate;
                }
                diagControls.deleteScan(successDate);
            }
            callback.onNotify(status);
        }
    }
}
