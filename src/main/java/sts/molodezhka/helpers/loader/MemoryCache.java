package sts.molodezhka.helpers.loader;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by tag. put is called from download threads, so the map is synchronized.
 */
public class MemoryCache {

    private final Map<String, Bitmap> cache =
            Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String tag) {
        return cache.get(tag);
    }

    public void put(String tag, Bitmap bitmap) {
        cache.put(tag, bitmap);
    }

    public int size() {
        return cache.size();
    }
}
