/*
 * Fetches recall data for a device from the recall endpoint on a background thread and hands each
 * parsed response to VoyoRecall on the UI thread. The caller sets authToken, device and callback
 * before execute, then passes OBD serials; each valid serial produces one GET whose JSON is tagged
 * with that serial, published as progress, formatted into the device's recalls and announced
 * through the callback with RECEIVED_RECALL.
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

/**
 * Class which manages sending the server HTTPS request to receive recall data
 */
public class RecallRequester extends AsyncTask<Integer, JSONObject, VoyoError> {

    //Logging Tag
    public static final String TAG = RecallRequester.class.getSimpleName();


    //Input Variables
    public String authToken;
    public VoyoCallback<VoyoDevice, VoyoError> callback;
    public VoyoDevice device;


    //Asynchronous Calculation
    @Override
    public VoyoError doInBackground(Integer... obdSerials) {
        // Built once from the device id, so every iteration sends the same request and the loop
        // value only labels the response.
        final String requestURL = String.format("https://api.example/recall.php?auth_token=%s&obd_serial=%s&type=1&format=json", authToken, device.getId());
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
                // Any failure while reading or parsing ends the whole task, so later serials are
                // not fetched.
                return VoyoError.NO_SERVER_CONNECTION;
            }
            connection.disconnect();
        }
        // Also returned when no serials were given; onPostExecute only logs, so the callback hears
        // of successes only.
        return VoyoError.NEGATIVE_SUCCESS;
    }

    @Override
    public void onProgressUpdate(JSONObject... jsonObjects) {
        for(JSONObject jsonObject : jsonObjects) {
            VoyoRecall.formatVoyoRecalls(jsonObject, device, null);
        }
        callback.onNotify(device, VoyoError.RECEIVED_RECALL);
    }

    @Override
    public void onPostExecute(VoyoError result) {
        MyLog.v(TAG, "GET request for DTC data completed w/ status " + result);
    }
}
