package ru.vellanix.apps.secondScreen.PhotoFetcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps already loaded, kept in memory up to a size given in kilobytes. Least recently used
 * entries are dropped first.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;

    ImageCache(ImageCacheParams cacheParams) {
        mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Kilobytes, at least 1 so that every entry counts.
                final int kb = value.getByteCount() / 1024;
                return kb == 0 ? 1 : kb;
            }
        };
    }

    void addBitmapToCache(String key, Bitmap value) {
        if (key == null || value == null) {
            return;
        }
        mMemoryCache.put(key, value);
    }

    Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    void clearCache() {
        mMemoryCache.evictAll();
    }

    public static class ImageCacheParams {
        /**
         * Memory cache size in kilobytes; 5 MB unless setMemCacheSizePercent is called.
         */
        int memCacheSize = 1024 * 5;
        /**
         * Only a memory cache is kept: nothing reads this flag, and its one caller turns it off.
         */
        public boolean diskCacheEnabled;

        /**
         * The name is the disk cache directory name, unused while no disk cache is kept.
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
        }

        /**
         * Sets the memory cache size to this fraction of the VM's maximum memory, e.g. 0.23f.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
