package galsavan.voyolibrary

import app.database.ImageClient
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import galsavan.voyolibrary.Helpers.MyLog

/**
 * Fetches the terms text for termsId and hands it to terms only when the server reports a
 * different terms id.
 */
class KotlinTermsDownload{

    private val tag = KotlinTermsDownload::class.simpleName

    private var terms: VoyoTerms? = null
    private var termsId = 0
    private var termsText: String = ""

    constructor()
    constructor(terms: VoyoTerms, termsId: Int){
        this.terms = terms
        this.termsId = termsId
        MyLog.v(tag, "got voyoterms " + terms.toString())
        CoroutineScope(Dispatchers.Main).launch {
            downloadTerms()
        }
    }

    suspend fun downloadTerms() {
        MyLog.v(tag, "entering downloadTerms")
        withContext(Dispatchers.Default) {
            var connection: HttpsURLConnection
            val specURL = "https://api.carlink.example/terms.php?terms_id=$termsId"
            MyLog.v(tag, specURL)
            connection = ImageClient.openConnection(specURL)
            try {
                //set request method to GET.
                MyLog.v(tag, "set request method to GET")
                connection.requestMethod = "GET"

                MyLog.v(tag, "going to create buffered reader")
                val input = BufferedInputStream(connection.inputStream)
                // the first byte of the response is the terms id
                val newId: Int = input.read()

                // read returns 0 to 255, or -1 on an empty stream, so a response with no id byte
                // or an id of 0 downloads nothing. A matching id is skipped too.
                if (newId > 0 && (terms == null || newId != terms?.id)) {
                    //we got a new terms and conditions text. Save it, and get the id.
                    termsText = ""

                    val contents = ByteArray(100)
                    val received = ByteArrayOutputStream()
                    var count = 0
                    // read returns -1 at end of stream, which ends the loop; each pass collects up
                    // to 100 bytes, and the text is decoded once so no character is split.
                    while (input.read(contents, 0, 100).also { count = it } >= 0) {
                        received.write(contents, 0, count)
                    }
                    termsText = String(received.toByteArray())
                    termsId = newId
                }
                input.close()

                // termsText stays empty when no new id arrived, so update is skipped then.
                if (termsText.length != 0) { //if we got new terms, pass them on
                    terms?.update(termsId, termsText, false)
                }
            } catch (e: Exception) {
            } finally {
                //close the connection
                connection.disconnect()
            }
        }
    }
}
