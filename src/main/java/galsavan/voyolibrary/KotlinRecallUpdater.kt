/*
 * Sends a recall campaign's completion state to the server with a type=2 request, then parses the
 * JSON reply. The reply is passed to VoyoRecall.formatVoyoRecalls together with the owner and the
 * recall. The constructor with arguments launches sendUpdate on the main dispatcher, which moves
 * the network work to Dispatchers.Default. On success the callback gets the recall with SUCCESS,
 * and on failure it gets null with an error code.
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

class KotlinRecallUpdater {

    var owner: VoyoDevice? = null
    var recall: NHTSARecall? = null
    var authToken = ""
    var callback: VoyoCallback<NHTSARecall, VoyoError>? =null

    constructor()
    constructor(owner: VoyoDevice, recall: NHTSARecall, authToken: String, callback: VoyoCallback<NHTSARecall, VoyoError>){
        this.owner = owner
        this.recall = recall
        this.authToken = authToken
        this.callback = callback
        CoroutineScope(Dispatchers.Main).launch {
            sendUpdate()
        }
    }

    suspend fun sendUpdate(){
        withContext(Dispatchers.Default) {
            var newJson: JSONObject
            try{
                // The complete flag is the inverse of isChecked: a checked recall sends "0" and an
                // unchecked one sends "1". The !! throws NullPointerException when recall or its
                // isChecked is null.
                val specURL = String.format(
                    "https://api.carlink.example/recall.php?auth_token=%s&obd_serial=%s&type=2&campaign=%s&complete=%s&format=json",
                    authToken,
                    owner?.id,
                    recall?.id,
                    if (recall?.isChecked!!) "0" else "1"
                )
                val connection = ImageClient.openConnection(specURL)
                MyLog.v("KotlinRecallUpdater", "set request method to GET")
                connection.requestMethod = "GET"
                MyLog.v("KotlinRecallUpdater", "going to create buffered reader")
                val rd = BufferedReader(InputStreamReader(connection.inputStream))
                var line: String? = ""
                val sb = StringBuilder()
                do {
                    line = rd.readLine()
                    if (line != null) {
                        sb.append(line)
                    }
                } while (line != null)
                rd.close()
                connection.disconnect()
                newJson = JSONObject(sb.toString())
                // The recall itself is passed here, where the requester passes null in the same
                // position.
                VoyoRecall.formatVoyoRecalls(newJson, owner, recall)
                callback?.onNotify(recall, VoyoError.SUCCESS)
            }catch(e: Exception){
                // A NullPointerException, such as the one from the !! above, maps to
                // UNKNOWN_ERROR, and every other exception maps to NO_SERVER_CONNECTION.
                if (callback != null) {
                    callback!!.onNotify(
                        null, if (e is NullPointerException) VoyoError.UNKNOWN_ERROR else VoyoError.NO_SERVER_CONNECTION)
                }
            }
        }
    }

}
