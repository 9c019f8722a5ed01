/*
 * Wraps a shared ImageFetcher so that views can load remote photos with a memory-only cache and a
 * placeholder. getInstance builds a new wrapper, and with it replaces the static fetcher, whenever
 * it gets a non-null context and fragment manager. With either one null it returns the last
 * instance, which is null if none was built yet. Each loadPhoto overload clears the exit-early
 * flag before it starts a load, so loads work again after setExitTasksEarly(true).
 */
package ru.vellanix.apps.secondScreen.PhotoFetcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

import sts.molodezhka.R;

/**
 * Обертка для вызовов ImageFetcher
 */
public class PhotoFetcher {

    public static final String IMAGE_CACHE_DIR = "photoCache";

    private static final String TAG = "PhotoFetcher";

    /**
     * Static, so every instance returned by getInstance uses the fetcher built most recently.
     */
    private static ImageFetcher mImageFetcher;
    private static Context mContext;

    private final static String DRAWABLE = "drawable";
    private final static String EXTENSION = ".png";

    private static PhotoFetcher sInstance;

    private PhotoFetcher(Context context, FragmentManager fragmentManager) {
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, IMAGE_CACHE_DIR);
        {
            // Memory cache only, sized at 23% of the app's memory; nothing is written to disk.
            cacheParams.diskCacheEnabled = false;
            cacheParams.setMemCacheSizePercent(0.23f);
            mImageFetcher = new ImageFetcher(context);
        }
        mImageFetcher.setLoadingImage(R.drawable.place_holder_16_9);
        mImageFetcher.addImageCache(fragmentManager, cacheParams);

        mContext = context;
    }

    /**
     * Passing null for either argument only reads the current instance; it never creates one.
     */
    public static PhotoFetcher getInstance(Context context, FragmentManager fm) {
        if(null == context || null == fm)
            return sInstance;

        sInstance = new PhotoFetcher(context, fm);
        return sInstance;
    }

    public void loadPhoto(
            BaseWidget.BaseImage baseImage, ImageView imageView,
            int width, int height, boolean fromDiskCache
    ) {
        if(baseImage == null || mImageFetcher == null){
            return;
        }

        Resources res = imageView.getResources();

        // d picks between the tablet and phone URLs and sizes the placeholder. A width below 1
        // falls back to the screen width in pixels.
        int d = width;
        if(d < 1){
            d = res.getDisplayMetrics().widthPixels;
        }
        String photoUrl;
        // Widths over 600 px get the tablet URL; 600 and below get the phone URL.
        photoUrl = (d > 600) ? baseImage.getAndropad() :  baseImage.getAndrophone();
        int w = d;
        int h = (int)Math.round(d / baseImage.getAspectRatio());
        // reduce the placeholder to the smallest bitmap with the same aspect ratio
        while (w % 2 == 0 && h % 2 == 0) {
            w /= 2;
            h /= 2;
        }
        // RGB_565 needs no alpha and uses two bytes per pixel, and the flat grey fill below is
        // stretched to the view, so the small size is enough.
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bm.eraseColor(Color.parseColor("#eeeeee"));
        mImageFetcher.setExitTasksEarly(false);
        // The original width and height are passed on, not d, so a screen-width fallback only
        // affects URL choice and placeholder shape.
        mImageFetcher.loadImage(photoUrl, imageView, bm, width, height, fromDiskCache);
    }

    public void loadPhoto(
            String photoUrl, ImageView imageView, int width, int height, boolean fromDiskCache
    ) {
        if(photoUrl == null || mImageFetcher == null){
            return;
        }

        mImageFetcher.setExitTasksEarly(false);
        mImageFetcher.loadImage(photoUrl, imageView, width, height, fromDiskCache);
    }

    public void loadPhoto(
            String photoUrl, ImageView imageView, int loadingImageResid,
            int width, int height, boolean fromDiskCache
    ) {
        if(photoUrl == null || mImageFetcher == null){
            return;
        }

        mImageFetcher.setExitTasksEarly(false);
        mImageFetcher.loadImage(photoUrl, imageView, loadingImageResid, width, height, fromDiskCache);
    }

    public void loadPhoto(
            String photoUrl, ImageView imageView, Bitmap placeholderBitmap, int width, int height, boolean fromDiskCache
    ) {
        if(photoUrl == null || mImageFetcher == null){
            return;
        }

        mImageFetcher.setExitTasksEarly(false);
        mImageFetcher.loadImage(photoUrl, imageView, placeholderBitmap, width, height, fromDiskCache);
    }

    /**
     * This and the calls below delegate without a null check, so getInstance must have built a
     * fetcher first.
     */
    public void setPauseWork(boolean pauseWork){
        mImageFetcher.setPauseWork(pauseWork);
    }

    public void setExitTasksEarly(boolean exitTasksEarly){
        mImageFetcher.setExitTasksEarly(exitTasksEarly);
    }

    public void flushCache(){
        mImageFetcher.flushCache();
    }

    public void closeCache(){
    }

    public void clearCache(){
        mImageFetcher.clearCacheInternal();
    }
}
