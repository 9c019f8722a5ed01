package ru.vellanix.apps.secondScreen.PhotoFetcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads an image into an ImageView on a background thread. While it loads, the view shows a
 * placeholder that also remembers the pending load, so a newer request for the same view, or
 * cancelWork, can cancel it. Results go to the memory cache when one was added.
 */
public abstract class ImageWorker {

    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private volatile boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected Resources mResources;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Loads url at the given size (0 = no limit on that side) showing the loading image meanwhile.
     * No disk cache is kept, so fromDiskCache changes nothing.
     */
    public void loadImage(String url, ImageView imageView, int width, int height, boolean fromDiskCache) {
        loadImage(url, imageView, mLoadingBitmap, width, height, fromDiskCache);
    }

    /**
     * As above, showing the resource loadingResId meanwhile.
     */
    public void loadImage(String url, ImageView imageView, int loadingResId, int width, int height,
                          boolean fromDiskCache) {
        loadImage(url, imageView, BitmapFactory.decodeResource(mResources, loadingResId), width, height,
                fromDiskCache);
    }

    /**
     * As above, showing placeholder meanwhile. A null url is ignored.
     */
    public void loadImage(String url, ImageView imageView, Bitmap placeholder, int width, int height,
                          boolean fromDiskCache) {
        if (url == null) {
            return;
        }
        final String key = url + "#" + width + "x" + height;

        Bitmap value = null;
        if (mImageCache != null) {
            value = mImageCache.getBitmapFromMemCache(key);
        }

        if (value != null) {
            cancelWork(imageView);
            imageView.setImageDrawable(new BitmapDrawable(mResources, value));
        } else if (cancelPotentialWork(key, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(url, key, width, height, imageView);
            imageView.setImageDrawable(new AsyncDrawable(mResources, placeholder, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The image shown while a load started without its own placeholder runs.
     */
    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    /**
     * Keeps loaded images in a new memory cache made from cacheParams. The cache lives as long as
     * this worker; fragmentManager is not used.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    /**
     * While true, loads in progress end without setting their images (e.g. while the screen is
     * paused). It also releases paused work.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * Loads the image of url at the given size; null on failure. Runs on a background thread.
     */
    protected abstract Bitmap processBitmap(String url, int width, int height);

    /**
     * Cancels the pending load bound to imageView, if any.
     */
    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * True when no load of the same key is pending for imageView; any other pending load is
     * cancelled. A finished load that left the placeholder (failed, or ended early) is not pending.
     */
    private static boolean cancelPotentialWork(String key, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            if (key.equals(bitmapWorkerTask.mKey)
                    && bitmapWorkerTask.getStatus() != AsyncTask.Status.FINISHED) {
                return false;
            }
            bitmapWorkerTask.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mUrl;
        private final String mKey;
        private final int mWidth;
        private final int mHeight;
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(String url, String key, int width, int height, ImageView imageView) {
            mUrl = url;
            mKey = key;
            mWidth = width;
            mHeight = height;
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Wait while the work is paused (e.g. during a fling).
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        // Cancelled or woken: the loop checks again.
                    }
                }
            }

            Bitmap bitmap = null;
            if (!isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                bitmap = processBitmap(mUrl, mWidth, mHeight);
            }
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(mKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap value) {
            if (isCancelled() || mExitTasksEarly) {
                return;
            }
            final ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                imageView.setImageDrawable(new BitmapDrawable(mResources, value));
            }
        }

        /**
         * The view, while its drawable still belongs to this task; null once it shows something
         * else.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = mImageViewReference.get();
            if (this == getBitmapWorkerTask(imageView)) {
                return imageView;
            }
            return null;
        }
    }

    /**
     * The placeholder shown while a load runs; it holds that load.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            mBitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return mBitmapWorkerTaskReference.get();
        }
    }

    /**
     * While true, loads that have not started fetching wait.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Only a memory cache is kept, and it has nothing to write out.
     */
    public void flushCache() {
    }

    /**
     * Empties the memory cache.
     */
    public void clearCacheInternal() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }
}
