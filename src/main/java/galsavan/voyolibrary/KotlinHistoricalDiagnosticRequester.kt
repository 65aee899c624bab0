/*
 * Fetches a device's historical diagnostic scans from a web endpoint and hands them to a callback.
 * The full constructor stores the device, token and scan time, then launches
 * fetchHistoricalDiagnostics in a Main-dispatcher coroutine, which moves the network work to the
 * Default dispatcher. The response body is joined into one string, parsed as JSON and passed with
 * the owner to VoyoScanPro.formatHistoricalScans, after which the callback gets the owner's
 * scanDateLists with SUCCESS. A negative scan time gives an empty list with UNKNOWN_ERROR, and any
 * exception while reading or parsing gives an empty list with NO_SERVER_CONNECTION.
 */
package galsavan.voyolibrary

import app.database.ImageClient
import galsavan.voyolibrary.Enumerations.VoyoError
import galsavan.voyolibrary.Helpers.MyLog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class KotlinHistoricalDiagnosticRequester {


    private val logTag = KotlinHistoricalDiagnosticRequester::class.simpleName

    private var owner: VoyoDevice? = null
    private var authToken = ""
    private var scanDate: Long = 0

    private var callback: VoyoCallback<ArrayList<ArrayList<VoyoScanPro>>, VoyoError>? = null


    /**
     * Starts no request; owner stays null, the token empty and scanDate 0 until
     * fetchHistoricalDiagnostics is called some other way.
     */
    constructor()

    constructor(owner: VoyoDevice, authToken: String, scanDate: Long, callbackObject: VoyoCallback<ArrayList<ArrayList<VoyoScanPro>>, VoyoError>?) {
        this.owner = owner
        this.authToken = authToken
        this.scanDate = scanDate

        this.callback = callbackObject

        // The scope is created here and not kept, so the constructor returns before the request
        // ends.
        CoroutineScope(Dispatchers.Main).launch {
            fetchHistoricalDiagnostics()
        }
    }

    // requests the historical scans on the default dispatcher and reports them through the callback
    suspend fun fetchHistoricalDiagnostics() {
        withContext(Dispatchers.Default) {
            // Checked before any connection is opened.
            if (scanDate < 0) {
                callback?.onNotify(ArrayList(), VoyoError.UNKNOWN_ERROR)
                return@withContext
            }

            val urlFormat = "https://prod001.telematics.example/getHistoricalDTCs.php?obd_serial=%s&auth_token=%s&time=%s&format=json"

            // With a null owner, String.format writes the text null into the obd_serial slot.
            val webUrl = String.format(urlFormat, owner?.id, authToken, scanDate)

            // the auth token is masked in the logged url
            MyLog.v(logTag, String.format(urlFormat, owner?.id, "***", scanDate))
            val urlConnection = ImageClient.openConnection(webUrl)

            // The outer finally disconnects the connection whether the read succeeds or the inner
            // catch reports an error.
            try {
                try {

                    MyLog.v(logTag, "set request method to GET")
                    urlConnection.requestMethod = "GET"

                    MyLog.v(logTag, "going to create buffered reader")

                    val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))

                    val response = StringBuilder()

                    var line: String? = ""

                    // Lines are appended without separators, so line breaks in the body are
                    // dropped, which JSON parsing does not need.
                    do {
                        line = reader.readLine()
                        if(line != null) {
                            response.append(line)
                        }
                    } while (line != null)

                    reader.close()


                    // A body that is not a JSON object makes this throw, which the catch below
                    // reports as NO_SERVER_CONNECTION.
                    val jObj = JSONObject(response.toString())


                    //prep the historical scan data

                    VoyoScanPro.formatHistoricalScans(jObj, owner)

                    //we now have a device with prepped historical scan data amongst other things.

                    callback?.onNotify(owner?.diagnosticControls?.scanDateLists, VoyoError.SUCCESS)
                } catch (e: Exception) {
                    callback?.onNotify(ArrayList(), VoyoError.NO_SERVER_CONNECTION)
                }

            } finally {
                urlConnection.disconnect()
            }
        }
    }


}
