/*
 * Downloads vehicle images by numeric ID over HTTPS and uploads images back to the same ID path.
 * Both directions get their connection from openConnection, which returns null instead of
 * throwing. A download decodes the response into a Bitmap and then shrinks it so that neither side
 * exceeds 300 pixels. An upload converts the bitmap to JPEG and posts it after the user hash, then
 * reads a one-byte status reply. startDownload does not fetch anything itself: it passes the work
 * to KotlinImageServiceDownload.
 */
package app.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import galsavan.voyolibrary.BasicIdentifier;
import galsavan.voyolibrary.Enumerations.IdentifierType;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.ImageServiceCallback;
import galsavan.voyolibrary.KotlinImageServiceDownload;
import galsavan.voyolibrary.Server.ServerMessage;

public class ImageClient {

    public static final String TAG = "i";

    // hands the download and the callback over to KotlinImageServiceDownload
    // always returns null
    public static Bitmap startDownload(final int imageID, final ImageServiceCallback callback) {
        if (imageID == 0) { // dont even bother if imageId is 0
            return null;
        }

        // The new object is not stored, and this method returns null, so the callback is the
        // caller's only route to the image.
        new KotlinImageServiceDownload(imageID, callback);

        return null;
    }

    /**
     * Returns null, not an exception, when the URL is malformed or the connection object cannot be
     * created, so every caller must null-check before use.
     */
    public static HttpsURLConnection openConnection(final String userURL) {
        URL url;
        HttpsURLConnection connection = null;
        try {
            url = new URL(userURL);
            MyLog.v(TAG, "Created URL object with " + "link: " + userURL);
        } catch (MalformedURLException e) {
            MyLog.v(TAG, "Failed to create URL object!");
            return null;
        }

        try {
            // openConnection only builds the connection object; the request is sent later, when a
            // caller asks for the input or output stream. Connect and read timeouts are both 5000
            // ms.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
        } catch(IOException e) {
            MyLog.v(TAG, "Failed to create HttpsURLConnection object!");
            return null;
        }

        return connection;
    }

    /**
     * Strictly greater than 300, so a 300x300 bitmap is not oversized.
     */
    public static boolean isOversized(final Bitmap bitmap) {
        return bitmap.getWidth() > 300 || bitmap.getHeight() > 300;
    }

    /**
     * Keeps the aspect ratio and makes the longer side 300. For 600x400, the ratio is 1.5, giving
     * 300x200. For 400x800, the ratio is 0.5, giving 150x300. A square such as 500x500 has ratio
     * 1, takes the else branch and becomes 300x300.
     */
    public static Bitmap scaleDown(final Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int maxSize = 300;

        // The same instance comes back, not a copy, when no side exceeds 300.
        if (!isOversized(bitmap)) {
            return bitmap;
        }

        // Determine which size is larger, width or height.
        final float ratio = (float) width / (float) height;
        final int newHeight;
        final int newWidth;

        if (ratio > 1) {
            newWidth = maxSize;
            // The int cast truncates, so 300/1.6 = 187.5 becomes 187.
            newHeight = (int)(maxSize / ratio);
        } else {
            newHeight = maxSize;
            newWidth = (int)(maxSize * ratio);
        }

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Sends a GET on the calling thread, decodes the body, then scales the result. Returns null
     * when the connection cannot be created, when the stream throws, or when decoding yields no
     * bitmap.
     */
    public static Bitmap downloadImage(final int imageID) {
        final HttpsURLConnection connection;
        Bitmap result = null;
        InputStream stream;
        String link = "https://images.example/Images/Vehicle/" + imageID;

        connection = openConnection(link);
        if (connection == null) {
            return null;
        }

        try {
            connection.setRequestMethod("GET");

            stream = new BufferedInputStream(connection.getInputStream());

            // decodeStream returns null for data it cannot decode; that null reaches the warning
            // branch below.
            result = BitmapFactory.decodeStream(stream);
            MyLog.v(TAG, "Decoded input stream into Bitmap");

            stream.close();
        } catch(IOException e) {
            MyLog.v(TAG, "Stream Failure!");
        }
        // Reached after both success and IOException, so the connection is released either way.
        connection.disconnect();

        if (result != null) {
            MyLog.v(TAG, "downloaded image old width: " + result.getWidth() +
                    ", image old height: " + result.getHeight());
            return scaleDown(result);
        } else {
            MyLog.w(TAG, "Failed to download imageID " + imageID);
            return null;
        }
    }

    /**
     * A null image gives null. Otherwise the image is compressed at JPEG quality 100, into a
     * buffer pre-sized to the bitmap's raw byte count so it rarely needs to grow.
     */
    public static byte[] toJpegBytes(final Bitmap image) {
        final int imageBytes;
        final ByteArrayOutputStream stream;

        if (image == null) {
            return null;
        } else {
            imageBytes = image.getByteCount();
            stream = new ByteArrayOutputStream(imageBytes);

            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            return stream.toByteArray();
        }
    }

    public static boolean uploadImage(final int imageID, final byte[] userHash,
                                      final Bitmap image) {
        // A null image becomes null bytes, which are passed straight to the byte overload.
        return uploadImage(imageID, userHash, toJpegBytes(image));
    }

    /**
     * The POST body is userHash followed directly by imageBytes, with no length or separator
     * between them. Returns true only when the first response byte read is 0.
     */
    public static boolean uploadImage(final int imageID, final byte[] userHash,
                                      final byte[] imageBytes) {
        final HttpsURLConnection connection;
        boolean result = false;
        OutputStream output;
        InputStream input;
        String link = "https://images.example/Images/Vehicle/" + imageID;
        byte[] responseByte;
        int bytesRead;

        connection = openConnection(link);
        if (connection == null) {
            return false;
        }

        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed rather
            // than buffered to compute a Content-Length.
            connection.setChunkedStreamingMode(0);

            output = connection.getOutputStream();

            output.write(userHash);
            output.write(imageBytes);
            MyLog.v(TAG, "Image data wrote to server!");

            // Asking for the input stream completes the request and waits for the server's reply.
            input = connection.getInputStream();
            MyLog.v(TAG, "Createed Input Stream!");

            responseByte = new byte[1]; // only 1 byte expected
            bytesRead = input.read(responseByte, 0, 1);
            MyLog.v(TAG, "Response of " + bytesRead + " bytes read from server!");

            if (responseByte[0] == 0) { // 0 is success
                result = true;
            }

            input.close();
            output.close();
        } catch(IOException e) {
            MyLog.v(TAG, "Stream Failure!");
            e.printStackTrace();
        }
        connection.disconnect();

        return result;
    }

    /**
     * The first entry is 1 for a DEVICE identifier and 0 for any other type. It is followed by the
     * id split into four values by longToFourIntegers, and the message is closed with the escape
     * pair (144, 31).
     */
    public static ServerMessage buildIdentifierMessage(final BasicIdentifier identifier) {
        final ServerMessage message = new ServerMessage();

        message.appendMessageArray( (identifier.getType() == IdentifierType.DEVICE) ? 1 : 0);
        message.appendMultiple(message.longToFourIntegers(identifier.getId()));

        message.addEscapeValue(144, 31);

        return message;
    }
}
