/*
 * Fetches a device's recall records and then its vehicle's NHTSA recall notices from a telematics
 * server, and reports the recall count through a callback. The four-argument constructor stores
 * the device, token, scan date and callback, then starts loadRecalls in a coroutine. loadRecalls
 * runs a GET on a background dispatcher and hands the JSON to VoyoRecall. It then asks the device
 * for the historical scan at scanDate. The scan arrives through VinLookupCallback, which uses its
 * VIN for a second GET and parses that reply with NHTSARecall. Failures in either stage report a
 * count of 0 with a null make/model/year.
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

class KotlinNHTSARequester
{
    // These four fields are set only by the four-argument constructor; the no-argument constructor
    // leaves them null, empty and zero.
    private var owner : VoyoDevice? = null
    private var authToken : String = ""
    private var scanDate : Long = 0L
    private var callback : VoyoCallback<Int, String>? = null

    // Receives the historical scan requested by loadRecalls and continues with the VIN lookup,
    // reading the outer requester's private fields through the held reference.
    class VinLookupCallback(private val requester: KotlinNHTSARequester) : VoyoCallback<VoyoScanPro, VoyoError>()
    {
        fun handleVinResult(result: VoyoScanPro?, status: VoyoError?)
        {
            // A missing scan or any non-SUCCESS status ends the chain here, so the caller still
            // gets exactly one notification, (0, null).
            if (result == null || status != VoyoError.SUCCESS)
            {
                MyLog.w("KotlinNHTSARequester", "retrieving vin failed")
                requester.callback?.onNotify(0, null)
                return
            }
            MyLog.v("KotlinNHTSARequester", "vin is " + result.vin)
            requester.owner?.recallControls?.setVehicleInfo(result.makeModelYear, result.vin)
            // Only spaces in the VIN are escaped, so "1HG CM8" is sent as "1HG%20CM8"; other
            // characters go into the query unchanged.
            val specURL = java.lang.String.format("https://prod001.telematics.example/getRecallNotices.php?auth_token=%s&vin=%s&format=json", requester.authToken, result.vin?.replace(" ", "%20"))
            // The auth token is masked before logging.
            MyLog.v("KotlinNHTSARequester", "specURL is ${specURL.replace("auth_token=${requester.authToken}", "auth_token=***")}")
            // Open the connection synchronously.
            val connection = ImageClient.openConnection(specURL)
            try
            {
                // Set the request method to GET
                MyLog.v("KotlinNHTSARequester", "set request method to GET")
                connection.requestMethod = "GET"

                // Create a BufferedReader to read the response
                MyLog.v("KotlinNHTSARequester", "going to create buffered reader")
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val responseBuilder = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    responseBuilder.append(line)
                }
                reader.close()

                // Process the received JSON data
                val jsonObject = JSONObject(responseBuilder.toString())
                // The count returned here is the number passed to the caller along with the
                // make/model/year from the scan.
                var recallCount = NHTSARecall.parseRecalls(jsonObject, requester.owner, result.vin)
                MyLog.v("KotlinNHTSARequester", "found " + recallCount + " nhtsa recalls")
                requester.callback?.onNotify(recallCount, result.makeModelYear)
            }
            catch (ex: Exception)
            {
                // Any I/O or JSON error reports zero recalls, the same as a failed VIN lookup.
                requester.callback?.onNotify(0, null)
            }
            finally
            {
                // Close the connection
                connection.disconnect()
            }
        }

        override fun onNotify(pro: VoyoScanPro?, err: VoyoError?) {
            handleVinResult(pro, err)
        }
    }

    // Starts no request; loadRecalls would then run with a null owner and an empty token.
    constructor() {}

    /**
     *
     * @param device VoyoDevice
     * @param authToken String
     */
    constructor(device: VoyoDevice, authToken: String, scanDate: Long, callback: VoyoCallback<Int, String>?)
    {
        this.owner = device
        this.authToken = authToken
        this.scanDate = scanDate
        this.callback = callback

        // The coroutine starts on Main, but loadRecalls moves the blocking work onto
        // Dispatchers.Default itself.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            loadRecalls()
        }
    }

    /**
     * Loads NHTSA recalls.
     */
    suspend fun loadRecalls()
    {
        // The connection and stream reads block, so they run on the Default pool rather than the
        // Main thread.
        withContext(Dispatchers.Default) {
            val specURL = java.lang.String.format(
                "https://prod001.telematics.example/recall.php?auth_token=%s&obd_serial=%s&type=1&format=json",
                authToken,
                owner?.id
            )
            // The auth token is masked before logging.
            MyLog.v("KotlinNHTSARequester", "specURL is ${specURL.replace("auth_token=$authToken", "auth_token=***")}")
            // Open the connection synchronously.
            val connection = ImageClient.openConnection(specURL)
            try {
                // Set the request method to GET
                MyLog.v("KotlinNHTSARequester", "set request method to GET")
                connection.requestMethod = "GET"

                // Create a BufferedReader to read the response
                MyLog.v("KotlinNHTSARequester", "going to create buffered reader")
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val responseBuilder = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    responseBuilder.append(line)
                }
                reader.close()

                // Process the received JSON data
                val jsonObject = JSONObject(responseBuilder.toString())
                // The VIN is not known yet at this point, so null is passed for it.
                VoyoRecall.formatVoyoRecalls(jsonObject, owner, null)

                // The caller's callback is reached from here only through VinLookupCallback; if
                // owner or diagnosticControls is null, nothing is requested and no notification is
                // sent.
                owner?.diagnosticControls?.getHistoricalScan(scanDate,
                    VinLookupCallback(this@KotlinNHTSARequester))
            } catch (ex: Exception) {
                // A failure in the first request skips the VIN stage entirely and reports (0,
                // null).
                callback?.onNotify(0, null)
            } finally {
                // Close the connection
                connection.disconnect()
            }
        }
    }
}
