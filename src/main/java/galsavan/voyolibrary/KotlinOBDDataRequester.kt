/*
 * Polls a telematics server every five seconds for a device's OBD data and applies the results to
 * that device. The two-argument constructor starts the loop in a coroutine scope that it keeps, so
 * stop can cancel it. On each pass, the loop either fetches and applies data or, when the device's
 * OBD controls decline a request, tells the door controls once.
 */
package galsavan.voyolibrary

import app.database.ImageClient
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import galsavan.voyolibrary.Helpers.MyLog

class KotlinOBDDataRequester
{
    private val logTag = KotlinOBDDataRequester::class.simpleName
    private var owner: VoyoDevice? = null
    private var authToken : String = ""
    private var scope : CoroutineScope? = null
    // This flag is set to true only in its initialiser and the constructor, and is cleared on the
    // first idle pass, so notifyDoorControls runs at most once for each requester.
    private var notifiedInactive : Boolean = true

    constructor() {}

    /**
     * Initializes this requester and starts polling the server.
     * @param device VoyoDevice
     * @param authToken String
     */
    constructor(device: VoyoDevice, authToken: String)
    {
        this.owner = device
        notifiedInactive = true
        this.authToken = authToken
        MyLog.v(logTag, "going to start polling for device $device")
        scope = CoroutineScope(Dispatchers.Main)
        scope?.launch {
            pollObdData()
        }
    }

    suspend fun pollObdData()
    {
        withContext(Dispatchers.Default) {
            // The loop is the polling cycle; it ends either when owner is null or when stop
            // cancels the scope.
            while (owner != null) {
                if (owner!!.obdDataControls.shouldRequest()) {
                    val specURL =
                        String.format("https://prod001.telematics.example/getData.php?auth_token=%s&obd_serial=%s&format=json", authToken, owner?.id)
                    // The auth token is masked before logging.
                    MyLog.v(logTag, "specURL is ${specURL.replace("auth_token=$authToken", "auth_token=***")}")
                    // Open the connection synchronously.
                    val connection = ImageClient.openConnection(specURL)
                    try {
                        // Set the request method to GET
                        MyLog.v(logTag, "set request method to GET")
                        connection.requestMethod = "GET"

                        // Create a BufferedReader to read the response
                        MyLog.v(logTag, "going to create buffered reader")
                        val reader = BufferedReader(InputStreamReader(connection.inputStream))
                        val responseBuilder = StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            responseBuilder.append(line)
                        }
                        reader.close()

                        // Process the received JSON data
                        var jsonObject = JSONObject(responseBuilder.toString())
                        // The device serial is added to the parsed reply so that OBDDataInfo and
                        // loadFromJson see it alongside the server fields.
                        jsonObject = jsonObject.put("obd_serial", owner?.id)
                        // getInt throws if "success" is absent, and that exception is swallowed by
                        // the catch below, so the data from that pass is dropped.
                        val success = jsonObject.getInt("success")
                        if (success > 0) {
                            owner?.obdDataControls?.setInfo(OBDDataInfo(jsonObject))
                            // Door state and the full JSON are applied only when the device wants
                            // to reconnect; otherwise only the OBD info is updated.
                            if (owner?.shouldReconnect() == true) {
                                owner?.doorControls?.applyServerState(jsonObject)
                                owner?.loadFromJson(jsonObject)
                            }
                        }
                    } catch (ignored: Exception) {
                    } finally {
                        // Close the connection
                        connection.disconnect()
                    }
                } else {
                    if (notifiedInactive) {
                        notifiedInactive = false
                        owner!!.obdDataControls.notifyDoorControls()
                    }
                }
                // The wait happens after both branches. Because delay is cancellable, a stop that
                // arrives during a blocking read takes effect here after the read finishes.
                delay(5000)
            }
        }
    }

    /**
     * Stops polling.
     *
     */
    fun stop() {
        // The cancellation reaches the withContext block in pollObdData at its next suspension
        // point, the delay call.
        scope?.cancel()
        MyLog.v(logTag, "ended polling for device $owner")
    }
}
