/*
 * Fetches a device's diagnostic scan from a remote service and reports it to an optional callback.
 * Constructing the requester with a device, token and callback immediately launches
 * fetchDiagnostics on the main dispatcher. That work then moves to the default dispatcher, where
 * it issues a GET request, reads the whole response and parses it as JSON. Because the calls
 * happen inside that block, the callback is invoked on a default-dispatcher thread, not on the
 * main thread.
 */
package galsavan.voyolibrary

import app.database.ImageClient
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import galsavan.voyolibrary.Enumerations.VoyoError
import galsavan.voyolibrary.Helpers.MyLog

class KotlinDiagnosticRequester() {

    private var owner: VoyoDevice? = null
    private var authToken: String = ""
    private var callback: VoyoCallback<VoyoScanPro, VoyoError>? = null

    /**
     * Only this constructor starts the request; the empty primary constructor leaves owner null
     * and starts nothing.
     */
    constructor(device: VoyoDevice, authToken: String, callback: VoyoCallback<VoyoScanPro, VoyoError>?) : this() {
        this.owner = device
        this.authToken = authToken
        this.callback = callback
        CoroutineScope(Dispatchers.Main).launch {
            fetchDiagnostics()
        }
    }
    suspend fun fetchDiagnostics() {
        withContext(Dispatchers.Default) {
            // If owner is null, the string template writes the literal text null into the serial
            // parameter.
            val url = "https://api.telematics.example/getDTCs.php?auth_token=$authToken&obd_serial=${owner?.deviceSerialNumber}"
            // the auth token is masked so it never reaches the log
            MyLog.v("KotlinDiagnosticRequester", url.replace("auth_token=$authToken", "auth_token=***"))
            val conn = ImageClient.openConnection(url)
            try {
                MyLog.v("KotlinDiagnosticRequester", "set request method to GET")
                conn.requestMethod = "GET"

                MyLog.v("KotlinDiagnosticRequester", "going to create buffered reader")
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                val stringBuilder = StringBuilder()
                // forEachLine strips line terminators, so the lines are joined with no separator
                // before JSON parsing.
                reader.forEachLine { line ->
                    stringBuilder.append(line)
                }
                reader.close()

                val root = JSONObject(stringBuilder.toString())
                // A missing or non-numeric success key throws here and is reported as
                // NO_SERVER_CONNECTION; success 1 takes this branch, while 0 or -1 goes to the
                // else.
                if (root.getInt("success") > 0) {
                    val scanPro = VoyoScanPro(root, owner, callback != null)
                    MyLog.v("KotlinDiagnosticRequester", "Scan Pro success: $scanPro")
                    callback?.onNotify(scanPro, VoyoError.SUCCESS)
                } else {
                    // If the response has no error key, getString throws, so the callback receives
                    // NO_SERVER_CONNECTION instead of UNKNOWN_ERROR.
                    MyLog.v("KotlinDiagnosticRequester", "Scan Pro failure: ${root.getString("error")}")
                    callback?.onNotify(null, VoyoError.UNKNOWN_ERROR)
                }
            } catch (exception: Exception) {
                callback?.onNotify(null, VoyoError.NO_SERVER_CONNECTION)
            } finally {
                // Runs on every path, including after the catch has notified the callback.
                conn.disconnect()
            }
        }
    }
}
