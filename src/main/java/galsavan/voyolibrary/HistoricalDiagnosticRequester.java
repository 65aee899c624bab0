/*
 * Fetches historical diagnostic trouble code scans from the server for each given date and loads
 * them into the device. doInBackground sends one GET per valid date and publishes each JSON reply.
 * On the UI thread, onProgressUpdate passes the reply to VoyoScanPro.formatHistoricalScans, and
 * notifyResult then hands the callback the device's full scan date lists with SUCCESS. A failed
 * connection or read stops the loop and ends the task with NO_SERVER_CONNECTION, which
 * onPostExecute forwards with an empty list.
 */
package galsavan.voyolibrary;

import app.database.ImageClient;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

public class HistoricalDiagnosticRequester extends AsyncTask<Long, JSONObject, VoyoError> {
    public static final String LOG_TAG = HistoricalDiagnosticRequester.class.getSimpleName();

    public VoyoDevice device;
    public String authToken;
    public VoyoCallback<ArrayList<ArrayList<VoyoScanPro>>, VoyoError> callback;

    @Override
    public VoyoError doInBackground(Long... scanDates) {
        if (device == null || authToken == null) {
            return VoyoError.NO_SERVER_CONNECTION;
        }
        // Every non-null, non-negative date gets its own request, so the callback can fire once
        // per date.
        for (Long requestDate : scanDates) {
            if (requestDate == null || requestDate < 0) {
                MyLog.v(LOG_TAG, "scan date is invalid");
                continue;
            }
            MyLog.v(LOG_TAG, "scan date is " + requestDate);
            String specUrl = String.format("https://prod001.telematics.example/getHistoricalDTCs.php?obd_serial=%s&auth_token=%s&time=%s&format=json",
                    String.valueOf(device.getDeviceSerialNumber()), authToken, String.valueOf(requestDate));
            HttpsURLConnection connection = ImageClient.openConnection(specUrl);
            // keep the auth token out of the log
            String loggedUrl = authToken.isEmpty() ? specUrl : specUrl.replace(authToken, "***");
            if (connection == null) {
                MyLog.d(LOG_TAG, "Failed to connect to: " + loggedUrl);
                // Returning here skips the remaining dates, but replies already published still
                // reach the callback.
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
                publishProgress(new JSONObject(result.toString()));
                reader.close();
            } catch (Exception exception) {
                MyLog.e(LOG_TAG, "exception thrown in doInBackground(): " + exception.toString());
                return VoyoError.NO_SERVER_CONNECTION;
            }
            connection.disconnect();
        }
        return VoyoError.NEGATIVE_SUCCESS;
    }

    @Override
    public void onProgressUpdate(JSONObject... jsonObjects) {
        for (JSONObject jsonObject : jsonObjects) {
            VoyoScanPro.formatHistoricalScans(jsonObject, device);
        }
        // Reported as SUCCESS whatever formatHistoricalScans did with the reply.
        notifyResult(VoyoError.SUCCESS);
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
            // Failures get an empty list rather than null, so the callback can iterate the result
            // without a null check.
            ArrayList<ArrayList<VoyoScanPro>> scans = new ArrayList<>();
            if (status == VoyoError.SUCCESS) {
                scans = device.getDiagnosticControls().getScanDateLists();
            }
            callback.onNotify(scans, status);
        }
    }
}
