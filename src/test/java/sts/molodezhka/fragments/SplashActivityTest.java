package sts.molodezhka.fragments;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.App;

/** J1: the splash left by Home before it hands on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

    /** Home stops the splash without finishing it: no full-screen ad pulls the app back. */
    @Test
    public void homeDuringTheSplashOpensNoAd() throws Exception {
        App.servers();
        App.network(true, true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Its requests run to their end, so the app's shared request queue holds none for later tests.
        App.until("the splash to hand on", () -> splash.get().isFinishing());
    }
}
