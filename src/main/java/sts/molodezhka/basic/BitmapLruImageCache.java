/*
 * Volley's in-memory image cache: bitmaps by URL, dropping the least recently used once their
 * total size exceeds the limit.
 */
package sts.molodezhka.basic;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Least recently used bitmaps, up to an eighth of the heap in bytes.
 */
public class BitmapLruImageCache implements ImageCache {

	private final LruCache<String, Bitmap> mCache;

	public BitmapLruImageCache() {
		// maxMemory is in bytes and sizeOf counts bytes, so a 256 MB heap limit gives a 32 MB
		// cache.
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
