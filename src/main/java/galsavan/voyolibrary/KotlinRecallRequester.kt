/*
 * Fetches the recall list for the owner device from the server and reports the outcome through the
 * callback. The work runs on Dispatchers.Default. The response body is read into one string,
 * parsed as JSON and handed to VoyoRecall.formatVoyoRecalls before the callback fires.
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

class KotlinRecallRequester {
    private  var owner: VoyoDevice? = null
    private var authToken = ""
    private var callback: VoyoCallback<VoyoDevice, VoyoError>? = null

    constructor()
    constructor(owner: VoyoDevice, authToken: String, callback: VoyoCallback<VoyoDevice, VoyoError>){
        this.owner = owner
        this.authToken = authToken
        this.callback = callback
        // The coroutine starts on the main dispatcher, but requestRecall switches to
        // Dispatchers.Default, so the callback runs from that background context, not the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            requestRecall()
        }
    }

    suspend fun requestRecall(){
        withContext(Dispatchers.Default){
            val specURL = String.format("https://api.carlink.example/recall.php?auth_token=%s&obd_serial=%s&type=1&format=json", authToken, owner?.id)
            // the query string carries the auth token, so only the base URL is logged
            MyLog.v("KotlinRecallRequester", "specURL is "+ specURL.substringBefore("?"))
            val connection = ImageClient.openConnection(specURL)
            try{
                MyLog.v("KotlinRecallRequester", "set request method to GET")
                connection.requestMethod = "GET"
                MyLog.v("KotlinRecallRequester", "going to create buffered reader")
                var rd: BufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
                var line: String? = ""
                var sb: StringBuilder = StringBuilder()
                // readLine drops line breaks, so lines are joined with nothing between them, and a
                // null return ends the loop.
                do{
                    line = rd.readLine()
                    if(line != null){
                        sb.append(line)
                    }
                }while(line != null)
                rd.close()
                val newJson: JSONObject = JSONObject(sb.toString())
                VoyoRecall.formatVoyoRecalls(newJson, owner, null)
                callback?.onNotify(owner, VoyoError.RECEIVED_RECALL)
            } catch(e: Exception){
                callback?.onNotify(owner, VoyoError.NO_SERVER_CONNECTION)
            } finally{
                connection.disconnect()
            }
        }
    }
}
