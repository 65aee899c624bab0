/*
 * Sends a completion change for one recall campaign of a device to the recall endpoint on a
 * background thread, then reformats the device's recalls from the response on the UI thread. The
 * caller sets device, recall, authToken and callback before execute; each valid serial passed in
 * triggers one GET, and each response is tagged with that serial, applied through VoyoRecall
 * together with this recall, and reported to the callback with SUCCESS.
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

public class RecallUpdater extends AsyncTask<Integer, JSONObject, VoyoError> {

    //Logging Tag
    public static final String TAG = RecallUpdater.class.getSimpleName();


    //Input Variables
    public VoyoDevice device;
    public NHTSARecall recall;
    public String authToken;
    public VoyoCallback<NHTSARecall, VoyoError> callback;


    //Asynchronous Calculation
    @Override
    public VoyoError doInBackground(Integer... obdSerials) {
        // The flag sent is the opposite of the recall's current checked state: a checked recall
        // sends 0, an unchecked one sends 1.
        String complete = recall.isChecked() ? "0" : "1";
        // Built once from the device id and campaign, so each serial in the loop repeats the same
        // update.
        final String requestURL = String.format("https://api.example/recall.php?auth_token=%s&obd_serial=%s&type=2&campaign=%s&complete=%s&format=json", authToken, device.getId(), recall.getID(), complete);
        HttpsURLConnection connection;
        String line;
        StringBuilder responseString;
        BufferedReader br;
        JSONObject response;


        //For each serial number passed into this function
        for(Integer obd_serial: obdSerials) {
            // Null or negative serials are skipped without any request.
            if(obd_serial == null || obd_serial < 0)
                continue;

            //Get a URL Connection or report that there was not a connection
            if ((connection = ImageClient.openConnection(requestURL)) == null) {
                MyLog.d(TAG, "Failed to connect to recall server");
                return VoyoError.NO_SERVER_CONNECTION;
            }

            try {
                connection.setRequestMethod("GET");
                br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                responseString = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    responseString.append(line);
                }
                response = new JSONObject(responseString.toString());
                response.put("obd_serial", obd_serial);
                publishProgress(response);
                br.close();

            } catch (Exception e) {
                // Any exception stops the loop and returns NO_SERVER_CONNECTION, which only
                // reaches the log in onPostExecute.
                return VoyoError.NO_SERVER_CONNECTION;
            }
            connection.disconnect();
        }
        return VoyoError.NEGATIVE_SUCCESS;
    }

    @Override
    public void onProgressUpdate(JSONObject... jsonObjects) {
        for(JSONObject jsonObject : jsonObjects) {
            // Unlike RecallRequester, which passes null here, this passes the recall being
            // updated.
            VoyoRecall.formatVoyoRecalls(jsonObject, device, recall);
        }
        callback.onNotify(recall, VoyoError.SUCCESS);
    }

    @Override
    public void onPostExecute(VoyoError result) {
        MyLog.v(TAG, "GET request for DTC data completed w/ status " + result);
    }
}
