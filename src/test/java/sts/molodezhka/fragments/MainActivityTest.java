/*
 * Checks that pressing the update button on the all-videos screen makes both the list and the menu
 * request again. Requests are counted with App.count by query substrings.
 */
package sts.molodezhka.fragments;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.App;
import sts.molodezhka.R;
import sts.molodezhka.fragments.allvideos.AllVideosFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** J3: a reload on one screen's preloader reaches every screen registered: the list and the menu ask again. */
    @Test
    public void reloadReachesRegisteredScreens() throws Exception {
        App.servers();
        App.network(true, true);
        // The list's first request asks for page 1, its repeat after the reload is counted by the
        // page=2 query, and the menu's request is recognised by per_page=1.
        String first = "page=1&per_page=10&", second = "page=2&per_page=10&", menu = "page=1&per_page=1&";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("clazz", AllVideosFragment.class.getCanonicalName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        App.until("the list and the menu", () -> App.count(first) > 0 && App.count(menu) > 0);
        App.screen(main, "main-all-videos");

        // Counts are taken just before the click, so the wait below passes only on new requests.
        int seconds = App.count(second), menus = App.count(menu);
        main.mContent.getView().findViewById(R.id.updateButton).performClick();
        App.until("both screens to ask again", () -> App.count(second) > seconds && App.count(menu) > menus);
        controller.pause().stop().destroy();
    }
}
