/*
 * Deletes one stored diagnostic scan for a device, first on a remote service and then in the
 * device's local diagnostic controls. The secondary constructor stores its arguments and launches
 * deleteScan at once. deleteScan rejects negative scan dates without touching the network.
 * Otherwise it sends a GET request and parses the JSON reply, and removes the local copy only when
 * the success value exceeds successThreshold. Every path reports exactly one VoyoError to the
 * optional callback, on a default-dispatcher thread.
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

class KotlinHistoricalDiagnosticRemover() {

    val className: String? = KotlinHistoricalDiagnosticRemover::class.simpleName
    val successKey: String = "success"
    /**
     * The response's success value must be strictly greater than this; with the default 0, a reply
     * of 1 deletes and a reply of 0 does not.
     */
    var successThreshold: Int = 0
    private var owner: VoyoDevice? = null
    private var authToken: String = ""
    /**
     * The same value is sent as the time parameter and passed to the local deleteScan, so it must
     * identify the scan in both places.
     */
    private var scanDate: Long = 0
    private var callback: VoyoErrorCallback? = null

    constructor(device: VoyoDevice, authToken: String, scanDate: Long, callback: VoyoErrorCallback?) : this() {
        this.owner = device
        this.authToken = authToken
        this.scanDate = scanDate
        this.callback = callback
        CoroutineScope(Dispatchers.Main).launch {
            deleteScan()
        }
    }
    suspend fun deleteScan() {
        withContext(Dispatchers.Default) {
            // Zero is accepted; only values below zero are rejected here.
            if (scanDate < 0) {
                callback?.onNotify(VoyoError.INVALID_PARAMETER)
            } else {
                // The %s conversion renders a null owner id as the text null.
                val specURL = String.format("https://api.telematics.example/deleteScan.php?obd_serial=%s&auth_token=%s&time=%s&format=json",
                                owner?.id, authToken, scanDate)
                // the auth token is masked so it never reaches the log
                MyLog.v(className, "specURL is " + specURL.replace("auth_token=$authToken", "auth_token=***"))
                val conn = ImageClient.openConnection(specURL)
                try {
                    MyLog.v(className, "set request method to GET")
                    conn.requestMethod = "GET"

                    MyLog.v(className, "going to create buffered reader")
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val stringBuilder = StringBuilder()
                    reader.forEachLine { line ->
                        stringBuilder.append(line)
                    }
                    reader.close()

                    val root = JSONObject(stringBuilder.toString())
                    // The isNull check sends a missing or JSON-null success key to UNKNOWN_ERROR
                    // instead of throwing; for example, success 2 with threshold 0 passes.
                    if (!root.isNull(successKey) && (root.getInt(successKey)) > successThreshold) {


                        // need to delete the entry from the information in the VoyoDevice...
                        owner?.diagnosticControls?.deleteScan(scanDate)
                        // SUCCESS is reported only after the local entry has been removed.
                        callback?.onNotify(VoyoError.SUCCESS)
                    } else {
                        callback?.onNotify(VoyoError.UNKNOWN_ERROR)
                    }
                } catch (exception: Exception) {
                    // Failures from connecting, reading, parsing or the local removal all end up
                    // here.
                    callback?.onNotify(VoyoError.NO_SERVER_CONNECTION)
                } finally {
                    conn.disconnect()
                }

            }
        }
    }
}
