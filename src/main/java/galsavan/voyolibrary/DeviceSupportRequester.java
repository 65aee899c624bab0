/*
 * Fetches a vehicle's supported-feature JSON from the server off the UI thread and hands the
 * parsed DeviceSupportInfo to callback. doInBackground sends one GET per string passed to execute,
 * publishProgress moves each parsed response to onProgressUpdate on the UI thread, and
 * onPostExecute clears callback, so callback and authToken must be set before execute.
 */
package galsavan.voyolibrary;

import app.database.ImageClient;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Helpers.MyLog;

public class DeviceSupportRequester extends AsyncTask<String, JSONObject, VoyoError> {
	public static final String TAG = DeviceSupportRequester.class.getSimpleName();

	public String authToken;
	/**
	 * obdSerial wins when set; make, model and year are used only when it is null, and all three
	 * must be present.
	 */
	public Integer obdSerial; //only one or the other
	public String vehicleMake, vehicleModel, vehicleYear;

	/**
	 * Callback to return data received from server
	 */
	public VoyoCallback<DeviceSupportInfo, VoyoError> callback;

	@Override
	public VoyoError doInBackground(String... devices) {
		String URLString = null;
		if (authToken != null)
			if (obdSerial != null) {
				//if valid serial, use it
				URLString = String.format("https://prod001.carlink.example/getSupportedFeatures.php?auth_token=%s&%s&format=json", authToken, "obd_serial=" + obdSerial);
			} else if (vehicleMake != null && vehicleModel != null && vehicleYear != null) {
				URLString = String.format("https://prod001.carlink.example/getSupportedFeatures.php?auth_token=%s&%s&format=json", authToken,
						"make=" + Uri.encode(vehicleMake) + "&model=" + Uri.encode(vehicleModel) + "&year=" + Uri.encode(vehicleYear));
			} //else don't run

		// Without an auth token or a usable vehicle identifier, no request is sent.
		if (URLString == null) return VoyoError.NO_SERVER_CONNECTION;
		// The string values are ignored and only their count sets how many requests run, so
		// execute with no arguments sends nothing and never calls callback.
		for(String ignored : devices) {
			HttpsURLConnection connection;
			if ((connection = ImageClient.openConnection(URLString)) != null) try {
				connection.setRequestMethod("GET");
				BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String readLine;
				StringBuilder response = new StringBuilder();
				while ((readLine = responseBuffer.readLine()) != null)
					response.append(readLine);
				JSONObject successJSON = new JSONObject(response.toString());
				publishProgress(successJSON); //run on UI Thread
				responseBuffer.close();
			} catch (Exception e) {
				return VoyoError.NO_SERVER_CONNECTION;
			} else {
				// The token is masked before logging.
				MyLog.d(TAG, "Failed to connect to: " + URLString.replace(authToken, "***"));
				return VoyoError.NO_SERVER_CONNECTION;
			}
			connection.disconnect();
		}
		return VoyoError.NEGATIVE_SUCCESS;
	}

	@Override
	public void onProgressUpdate(JSONObject... json) {//parses each received object
		//assume json is null unless something parsed
		DeviceSupportInfo dsi = null;
		for (JSONObject dscJSON : json)
			dsi = DeviceSupportInfo.fromJson(dscJSON);
		if (dsi != null)
			callback.onNotify(dsi, VoyoError.SUCCESS);
		else //parse error
			callback.onNotify(null, VoyoError.UNKNOWN_ERROR);
	}

	@Override
	public void onPostExecute(VoyoError error) {
		MyLog.v(TAG, "GET request for DTC data completed w/ status " + error);
		// Once the task ends, later progress cannot reach the old callback.
		callback = null;
	}
}
