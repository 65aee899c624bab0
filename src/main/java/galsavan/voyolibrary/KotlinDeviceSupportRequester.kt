/*
 * Asks a support endpoint which features the owner device has, sending the auth token and the
 * device id as obd_serial. The JSON reply is turned into a DeviceSupportInfo and passed to the
 * owner's supportControls. The two-argument constructor starts this immediately. The no-argument
 * constructor leaves owner null and the token empty, and launches nothing.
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
import galsavan.voyolibrary.Helpers.MyLog

class KotlinDeviceSupportRequester {

    private val tag = KotlinDeviceSupportRequester::class.simpleName
    private var owner: VoyoDevice? = null
    private var authToken = ""

    constructor()
    constructor(owner: VoyoDevice, authToken: String) {
        this.owner = owner
        this.authToken = authToken

        CoroutineScope(Dispatchers.Main).launch {
            fetchSupportedFeatures()
        }
    }


    suspend fun fetchSupportedFeatures() {
        withContext(Dispatchers.Default) {
            // If owner is null, String.format writes the text "null" as the obd_serial value.
            val urlString = String.format("https://api.example/getSupportedFeatures.php?auth_token=%s&obd_serial=%s&format=json",
                                            authToken,
                                            owner?.id
                                        )
            // The auth token is masked before logging.
            MyLog.v(tag, urlString.replace("auth_token=$authToken", "auth_token=***"))

            val urlConnection = ImageClient.openConnection(urlString)
            // Declared outside the try so the finally block can read it; it stays null unless
            // fromJson completes and returns a value.
            var deviceSupportInfo: DeviceSupportInfo? = null

            try {
                MyLog.v(tag, "set request method to GET")
                urlConnection.requestMethod = "GET"
                MyLog.v(tag, "going to create buffered reader")
                val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                val sb = StringBuilder()
                do {
                    val text = reader.readLine()
                    if (text != null) {
                        sb.append(text)
                    }
                } while (text != null)
                reader.close()

                val json = JSONObject(sb.toString())
                deviceSupportInfo = DeviceSupportInfo.fromJson(json)
            } catch (e: Exception) {
                // on failure the support controls are given null
            } finally {
                urlConnection.disconnect()
                // Sits in finally, after disconnect, so the controls are updated after every
                // attempt that got past openConnection, including when reading or parsing throws.
                owner?.supportControls?.applySupportInfo(deviceSupportInfo)
            }
        }
    }
}
