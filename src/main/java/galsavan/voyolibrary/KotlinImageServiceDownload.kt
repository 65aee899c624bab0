/*
 * Gets an image bitmap by id for a callback, preferring the copy held by DeviceDatabase. The full
 * constructor stores the id and callback and launches loadImage in a Main-dispatcher coroutine
 * that does its work on the Default dispatcher. On a miss the image is downloaded and stored; a
 * stored image that ImageClient reports as oversized is scaled down and written back, so later
 * loads get the smaller copy. A negative id reports null without touching the store.
 */
package galsavan.voyolibrary

import app.database.DeviceDatabase
import app.database.ImageClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KotlinImageServiceDownload {


    private val logTag = KotlinImageServiceDownload::class.simpleName

    private var imageID = 0
    private var callback: ImageServiceCallback? = null

    constructor()

    constructor(imageId: Int, callback: ImageServiceCallback) {
        this.imageID = imageId
        this.callback = callback

        CoroutineScope(Dispatchers.Main).launch {
            loadImage()
        }
    }

    // loads the image from the local store or the server on the default dispatcher
    suspend fun loadImage() {
        withContext(Dispatchers.Default) {
            if (imageID < 0) {
                callback?.imageReceived(imageID, null)
                return@withContext
            }

            var bitmap = DeviceDatabase.getInstance().getImage(imageID)
            if (bitmap == null) {
                bitmap = ImageClient.downloadImage(imageID)
                // Stored before the callback, so the next load of this id finds it locally.
                DeviceDatabase.getInstance().storeImage(imageID, bitmap)
            } else {
                if (ImageClient.isOversized(bitmap)) {
                    bitmap = ImageClient.scaleDown(bitmap)
                    DeviceDatabase.getInstance().storeImage(imageID, bitmap)
                }
            }
            callback?.imageReceived(imageID, bitmap)
        }
    }


}
