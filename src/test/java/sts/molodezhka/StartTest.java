package sts.molodezhka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.vellanix.apps.secondScreen.SecondScreenFragment;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.fragments.MainMenuActivity;

/** J1: the app started as the launcher starts it, on a phone and on a tablet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void servers() throws Exception {
        App.servers();
        App.network(true, true);
    }

    /**
     * Starts the launcher activity, runs it until it hands on, and follows to the next screen and to the
     * full-screen banner the splash opens when it stops.
     */
    static Activity start(String name) throws Exception {
        ActivityController<? extends Activity> splash = App.launch();
        App.screen(splash.get(), name + "-1-splash");
        Activity screen = App.follow(splash.get()).get();
        App.idleFor(1500);
        App.screen(screen, name + "-2-" + screen.getClass().getSimpleName());
        splash.pause().stop().destroy();
        Activity banner = App.follow(splash.get()).get();
        App.idleFor(1000);
        App.screen(banner, name + "-3-" + banner.getClass().getSimpleName());
        return screen;
    }

    @Test
    public void phone() throws Exception {
        Activity menu = start("phone");
        assertEquals(MainMenuActivity.class, menu.getClass());
        assertTrue(App.text(menu.getWindow().getDecorView()).contains("Серия 12"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tablet() throws Exception {
        Activity main = start("tablet");
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(SecondScreenFragment.class, ((MainActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getClass());
    }
}
