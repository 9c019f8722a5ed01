/*
 * Supplies ImageWorker's background processBitmap step: reads the whole response body into memory,
 * then decodes it through ImageResizer's sampling, so a failed download or undecodable bytes yield
 * null and the view keeps its placeholder.
 */
package ru.vellanix.apps.secondScreen.PhotoFetcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image URL with an HTTP GET and decodes it sampled to the requested size.
 */
public class ImageFetcher extends ImageResizer {
    private static final String TAG = "ImageFetcher";
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    public ImageFetcher(Context context) {
        super(context);
    }

    @Override
    protected Bitmap processBitmap(String url, int width, int height) {
        // The full bytes are needed because decoding makes two passes over them, one for bounds
        // and one for pixels.
        final byte[] data = downloadUrl(url);
        if (data == null) {
            return null;
        }
        return decodeSampledBitmapFromByteArray(data, width, height);
    }

    /**
     * The body of a GET on urlString, or null when it cannot be read.
     */
    private static byte[] downloadUrl(String urlString) {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            in = urlConnection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[IO_BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A malformed URL is also an IOException and ends here.
            Log.e(TAG, "Error in downloadUrl - " + e);
            return null;
        } finally {
            // Runs after the return value is computed too, so the connection is released on every
            // path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing to do.
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
