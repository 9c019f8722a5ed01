/*
 * Tests the rules the shell jobs rest on. Theme colours and images are applied only on Wi-Fi and
 * survive a new ImageLoader. SharedPreferencesDB serves a cached response only inside the given
 * age window. A list screen back from the back stack keeps its entries. The tablet menu keeps its
 * pressed row and the special page's index. The servers run before each test, and each test sets
 * the network it needs.
 */
package sts.molodezhka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.db.SharedPreferencesDB;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.fragments.SpecFragment;
import sts.molodezhka.fragments.allvideos.AllVideosFragment;
import sts.molodezhka.helpers.loader.ImageLoader;

/** The rules the shell jobs rest on: theme store and fallbacks, the response cache window, menu index and pressed state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellRulesTest {

    @Before
    public void servers() throws Exception {
        App.servers();
    }

    @Test
    public void themeImagesOutliveTheProcessAndNoWifiMeansBundledArt() throws Exception {
        App.network(false, true);
        Activity menu = StartTest.start("theme-mobile");
        // On a mobile connection the theme is not applied: the colour reads 0, and the divider
        // keeps its bundled drawable.
        assertEquals(0, MolodezhkaApplication.imgLoader.getColorIntByKey("ListColorNameText"));
        assertFalse(((ImageView) menu.findViewById(R.id.divider)).getDrawable() instanceof BitmapDrawable);

        App.network(true, true);
        StartTest.start("theme-wifi");
        // A new process finds the stored images without downloading them again.
        ImageLoader restarted = new ImageLoader(RuntimeEnvironment.getApplication());
        assertNotNull(restarted.getDrawableByKey("MenuDivider"));
        // An unknown key gives null.
        assertNull(restarted.getDrawableByKey("NoSuchTag"));
    }

    @Test
    public void cachedResponsesServeOnlyWithinTheirWindow() throws Exception {
        String url = "http://mobilecms.example/cache-window-check";
        // Nothing is cached for this URL yet.
        assertNull(SharedPreferencesDB.getTable(url, 3600000));
        // Stored with a timestamp 5 s in the past.
        SharedPreferencesDB.updateTable(url, "{\"a\":1}", String.valueOf(System.currentTimeMillis() - 5000));
        // The write is asynchronous; the one-argument read applies no age check, so it shows when
        // the write has landed.
        App.until("the cache write", () -> SharedPreferencesDB.getTable(url) != null);
        assertEquals("{\"a\":1}", SharedPreferencesDB.getTable(url, 3600000));
        // The entry is already over 5 s old, so a 5000 ms window rejects it, while a 3600000 ms
        // window (1 h) serves it.
        assertNull(SharedPreferencesDB.getTable(url, 5000));
        // A window of 0 serves the entry whatever its age.
        assertEquals("{\"a\":1}", SharedPreferencesDB.getTable(url, 0));
    }

    /** A list screen back from the back stack shows the entries it holds and asks for no page. */
    @Test
    public void listBackFromTheBackStackAsksForNoPage() throws Exception {
        App.network(true, true);
        MolodezhkaVolley.getInstance(MolodezhkaApplication.context);
        MainActivity main = App.main(AllVideosFragment.class);
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Page 1 holds 10 entries; waiting for drawn children lets item 0 be clicked.
        App.until("page 1", () -> list.getCount() == 10 && list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        App.idleFor(300);
        main.onBackPressed();
        App.idleFor(1000);
        assertEquals(AllVideosFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        // No request for page 2 was made, and the list still holds its 10 entries.
        assertEquals(0, App.count("page=2&per_page=10"));
        assertEquals(10, ((ListView) main.findViewById(R.id.listView)).getCount());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletMenuMarksTheLastButtonAndPlacesTheSpecialPageAfterProfile() throws Exception {
        App.network(true, true);
        MolodezhkaApplication.showSpecPage = true;
        MolodezhkaApplication.specPageEntity = new sts.molodezhka.api.SpecPageEntity();
        // Last button 1 is the "Все серии" row, which is why that row is pressed below.
        MolodezhkaVolley.setLastButton(1);
        MainActivity main = ShellJobsTest.main(AllVideosFragment.class);
        // With the special page on, its menu index is 7, after Profile.
        assertEquals(7, MolodezhkaVolley.getSpecialPageMenuIndex());
        View menu = main.findViewById(R.id.menu_frame);
        assertTrue(ShellJobsTest.row(menu, "Все серии").isPressed());
        assertFalse(ShellJobsTest.row(menu, "О сериале").isPressed());

        View spec = ShellJobsTest.row(menu, main.getString(R.string.spec_title));
        ShellJobsTest.tap(spec);
        App.idleFor(300);
        // Tapping the special page stores 7 as the last button and moves the pressed state to its
        // row.
        assertEquals(7, MolodezhkaVolley.getLastButton());
        assertTrue(spec.isPressed());
        assertFalse(ShellJobsTest.row(menu, "Все серии").isPressed());
        assertEquals(SpecFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }
}
