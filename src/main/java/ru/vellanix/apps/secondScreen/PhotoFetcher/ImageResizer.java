package ru.vellanix.apps.secondScreen.PhotoFetcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decoding helpers for ImageWorker subclasses. A requested width or height of 0 means no limit on
 * that side; both 0 decode at full size.
 */
public abstract class ImageResizer extends ImageWorker {

    protected ImageResizer(Context context) {
        super(context);
    }

    /**
     * Decodes resource resId, sampled down by a power of 2 while it stays at least reqWidth wide
     * and reqHeight high. Example: a 1120x630 resource with (480, 0) decodes at 560x315. The cache
     * is not used (its callers pass null).
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
            int reqWidth, int reqHeight, ImageCache cache) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * As decodeSampledBitmapFromResource, for encoded image bytes; null if they do not decode.
     */
    static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The largest power of 2 that keeps the image at least reqWidth by reqHeight, a 0 side being
     * unlimited; 1 when both are 0 or the size is unknown.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;
        if ((reqWidth <= 0 && reqHeight <= 0) || width <= 0 || height <= 0) {
            return inSampleSize;
        }
        while ((reqWidth <= 0 || width / (inSampleSize * 2) >= reqWidth)
                && (reqHeight <= 0 || height / (inSampleSize * 2) >= reqHeight)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
