/*
 * Answers an avatar request carried in an integer message by looking up a user or device and
 * uploading its avatar. The constructor decodes the message and launches fetchAvatar in a
 * Main-dispatcher coroutine, which works on the Default dispatcher and passes the avatar it finds
 * to uploadBitmap. uploadBitmap builds a five-byte header from the type and the saved header bytes
 * and, if the upload reports success, keeps the bitmap through the manager.
 */
package galsavan.voyolibrary

import app.database.ImageClient
import android.graphics.Bitmap
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import galsavan.voyolibrary.Enumerations.IdentifierType
import galsavan.voyolibrary.Server.ParseHelper

class KotlinImageServiceUpload {


    private val logTag = KotlinImageServiceUpload::class.simpleName

    private var manager: UserAccountsManager? = null
    private var type = 0
    private var givenID = 0
    private var headerBytes = byteArrayOf()
    private var imageId = 0

    constructor()

    constructor(manager: UserAccountsManager, message: ArrayList<Int>) {
        this.manager = manager
        // A type of 0 selects a user lookup, any other value a device lookup. givenID and
        // headerBytes are read with the same arguments (1, 4), so the upload header repeats the
        // part of the message used as the id; imageId is read with (5, 4).
        type = message[0]
        givenID = ParseHelper.multInt(1, 4, message)
        headerBytes = ParseHelper.multByte(1, 4, message)
        imageId = ParseHelper.multInt(5, 4, message)

        CoroutineScope(Dispatchers.Main).launch {
            fetchAvatar()
        }
    }

    // looks up the user or device avatar on the default dispatcher and uploads it
    suspend fun fetchAvatar() {
        withContext(Dispatchers.Default) {
            val m = manager
            val voyoAPI = m?.getVoyoAPI()

            var identifier: BasicIdentifier? = null
            // With no manager or API, identifier stays null and uploadBitmap receives null, which
            // uploads nothing.
            if (m != null && voyoAPI != null) {
                val idType = if (type == 0) IdentifierType.USER else IdentifierType.DEVICE
                identifier = voyoAPI.getVoyoUserOrDevice(idType, givenID)
            }
            uploadBitmap(identifier?.avatar)
        }
    }

    fun uploadBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            val buf = ByteArray(5)
            buf[0] = type.toByte()
            // Needs headerBytes to hold at least four bytes; otherwise arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(headerBytes, 0, buf, 1, 4)
            val m = manager
            // The bitmap is stored only when the upload returns true.
            if (ImageClient.uploadImage(imageId, buf, bitmap) && m != null) {
                m.storeBitmap(imageId, bitmap)
            }
        }
    }

}
