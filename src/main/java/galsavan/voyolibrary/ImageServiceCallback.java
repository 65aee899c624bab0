package galsavan.voyolibrary;

import android.graphics.Bitmap;

/**
 * Called when an image has been received.
 */
public interface ImageServiceCallback {
    /**
     * tileId names the tile that the bitmap belongs to.
     */
    public void imageReceived(int tileId, Bitmap bitmap);
}
