package ru.vellanix.apps.secondScreen.PhotoFetcher;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageResizerTest {

    /** The splash asks for (0, screen height), the "this is second screen" card for (view width, 0). */
    @Test
    public void zeroSideIsUnbounded() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // 270x480: sampled by 4 keeps the height at 120, by 2 keeps the width at 135 >= 100
        Bitmap splash = ImageResizer.decodeSampledBitmapFromResource(res, R.drawable.splash_port_h870, 0, 120, null);
        assertEquals(67, splash.getWidth());
        assertEquals(120, splash.getHeight());
        Bitmap card = ImageResizer.decodeSampledBitmapFromResource(res, R.drawable.splash_port_h870, 100, 0, null);
        assertEquals(135, card.getWidth());
        assertEquals(240, card.getHeight());
    }
}
