package sts.molodezhka.fragments;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomVideoViewTest {

    /** J10: the player's pause roll hangs on the view telling its listener. */
    @Test
    public void startAndPauseTellTheListener() {
        CustomVideoView view = new CustomVideoView(RuntimeEnvironment.getApplication());
        final List<String> told = new ArrayList<String>();
        view.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                told.add("play");
            }

            @Override
            public void onPause() {
                told.add("pause");
            }
        });
        view.start();
        view.pause();
        assertEquals("[play, pause]", told.toString());
    }
}
