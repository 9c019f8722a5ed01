/*
 * Draws a laid-out FrameImageView into a 40×40 bitmap and reads one pixel on its frame, first
 * unpressed and then pressed.
 */
package sts.molodezhka.face;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgNetworkImageViewTest {

    /** J4: the theme's frame colours, the pressed one while the image is pressed. */
    @Test
    public void frameTakesThePressedColour() {
        FrameImageView view = new FrameImageView(RuntimeEnvironment.getApplication());
        // Hex strings without "#" become opaque colours, so "d84315" is expected as 0xffd84315.
        view.setColorFrames("d84315", "ffab40");
        // Layout gives the view its size; drawing without it would have nothing to fill.
        view.layout(0, 0, 40, 40);
        assertEquals(0xffd84315, frameColour(view));
        view.setPressed(true);
        assertEquals(0xffffab40, frameColour(view));
    }

    private static int frameColour(FrameImageView view) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The pixel at (0, 20), the middle of the left edge, is taken as a frame pixel.
        return bitmap.getPixel(0, 20);
    }
}
