/*
 * Fetches auto codes with an HTTP GET to one endpoint. The query is built from whichever of make
 * and dtcName are set. The parsed JSON object goes to the owner's parseAutoCodes, and the outcome
 * is reported through the callback. The four-argument constructor stores its inputs and starts the
 * fetch immediately. The no-argument one starts nothing, so its caller must set the fields before
 * calling fetchAutoCodes.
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

class KotlinAutoCodeRequester {
    val TAG = KotlinAutoCodeRequester::class.simpleName
    var make: String? = null
    var dtcName: String? = null
    /**
     * Notified once per fetch: with the owner and SUCCESS after parsing, or with null and
     * UNKNOWN_ERROR if any step inside the try throws.
     */
    var callback: VoyoCallback<VoyoScanPro, VoyoError>? = null
    var owner: VoyoScanPro? = null

    constructor()
    constructor(scanPro: VoyoScanPro,
                make: String?,
                dtcName: String?,
                callback: VoyoCallback<VoyoScanPro, VoyoError>?) {
        this.owner = scanPro
        this.make = make
        this.dtcName = dtcName
        this.callback = callback

        // The coroutine starts on the main dispatcher, but fetchAutoCodes moves the network and
        // parsing work to Dispatchers.Default.
        CoroutineScope(Dispatchers.Main).launch {
            fetchAutoCodes()
        }
    }

    suspend fun fetchAutoCodes() {
        withContext(Dispatchers.Default) {
            val urlStringBuilder = StringBuilder()
            // With make "ABC" and dtcName null, the second branch yields ...?make=ABC&format=json;
            // only the last branch, reached when both are null, sends no query string at all, not
            // even format=json.
            when {
                make != null && dtcName != null -> {
                    urlStringBuilder.append(String.format("https://api.example/getAutoCodesURL.php?make=%s&dtc_name=%s&format=json", make, dtcName))
                }
                make != null -> {
                    urlStringBuilder.append(String.format("https://api.example/getAutoCodesURL.php?make=%s&format=json", make))
                }
                dtcName != null -> {
                    urlStringBuilder.append(String.format("https://api.example/getAutoCodesURL.php?dtc_name=%s&format=json", dtcName))
                }
                else -> {
                    urlStringBuilder.append("https://api.example/getAutoCodesURL.php")
                }
            }

            MyLog.v(TAG, urlStringBuilder.toString())

            val urlConnection = ImageClient.openConnection(urlStringBuilder.toString())

            try {
                MyLog.v(TAG, "set request method to GET")
                urlConnection.requestMethod = "GET"
                MyLog.v(TAG, "going to create buffered reader")
                val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                val sb = StringBuilder()
                // readLine drops line terminators, so the lines are joined without separators
                // before being parsed as JSON.
                do {
                    val text = reader.readLine()
                    if (text != null) {
                        sb.append(text)
                    }
                } while (text != null)
                reader.close()

                val autoCodesJSON = JSONObject(sb.toString())

                owner?.parseAutoCodes(autoCodesJSON)
                callback?.run {
                    onNotify(owner, VoyoError.SUCCESS)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback?.run {
                    onNotify(null, VoyoError.UNKNOWN_ERROR)
                }
            } finally {
                urlConnection.disconnect()
            }
        }
    }
}
