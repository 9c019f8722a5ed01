package sts.molodezhka.basic;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// Legacy graphics: byte counts without allocating the pixels.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BitmapLruImageCacheTest {

    /** Volley's images are kept up to an eighth of the heap in bytes; past it the least recently used goes. */
    @Test
    public void evictsLeastRecentlyUsedPastItsBytes() {
        BitmapLruImageCache cache = new BitmapLruImageCache();
        int side = (int) Math.sqrt(Runtime.getRuntime().maxMemory() / 8 * 0.4);
        Bitmap big = Bitmap.createBitmap(side, side, Bitmap.Config.ALPHA_8);
        cache.putBitmap("a", big);
        cache.putBitmap("b", big);
        cache.getBitmap("a");
        cache.putBitmap("c", big);
        assertNull(cache.getBitmap("b"));
        assertSame(big, cache.getBitmap("a"));
        assertSame(big, cache.getBitmap("c"));
    }
}
