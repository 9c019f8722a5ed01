/*
 * Robolectric tests of the RalteVio banners against App's test servers: the full-screen banner
 * after the splash, the bottom banner of a list screen, and a slot with no banner. fullScreen
 * stops the splash and follows it to the full-screen activity, and banner waits until a
 * RalteVioWebView appears under a view. The tests play the device's part by calling onPageFinished
 * and the browser's part by fetching the click link, then count the ad server's show, click and
 * close hits. They also check that closing finishes the full-screen activity or hides the bottom
 * block.
 */
package ru.raltevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.App;
import sts.molodezhka.R;
import sts.molodezhka.face.fullScreenRalteVio;

import static sts.molodezhka.App.follow;
import static sts.molodezhka.App.hits;
import static sts.molodezhka.adv.VideoAdTest.start;

/** J19 and J20: the full-screen banner after the splash and the bottom banner of the list screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerTest {

    @Before
    public void servers() throws Exception {
        App.servers();
        App.network(true, true);
    }

    /** The full-screen banner activity the splash starts when it stops. */
    private static ActivityController<? extends Activity> fullScreen() throws Exception {
        ActivityController<? extends Activity> splash = App.launch();
        // Takes the splash's first started activity off the shadow's queue, so the next one read
        // is the one it starts on stopping.
        shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop();
        ActivityController<? extends Activity> full = follow(splash.get());
        assertEquals(fullScreenRalteVio.class, full.get().getClass());
        return full;
    }

    /** The banner's page, once the view under root has one. */
    private static RalteVioWebView banner(View root) throws Exception {
        RalteVioWebView[] found = new RalteVioWebView[1];
        // A one-element array lets the lambda hand back the view it found.
        App.until("the banner", () -> (found[0] = App.find(root, RalteVioWebView.class, null)) != null);
        return found[0];
    }

    @Test
    public void fullScreenAfterSplash() throws Exception {
        Activity full = fullScreen().get();
        RalteVioWebView page = banner(full.getWindow().getDecorView());
        // The full-screen banner is loaded by URL.
        assertEquals("http://raltevio.ru/html/full.html", shadowOf(page).getLastLoadedUrl());
        // The device's part: the page has loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // Slot full with puid14 android_phone is shared by the show, click and close hits; the uid
        // value follows.
        String q = "?slot=full&puid14=android_phone&uid=";
        // Exactly one show hit after a single onPageFinished.
        App.until("the shown pixel", () -> hits("raltevio.ru/event/show" + q).size() == 1);
        App.screen(full, "banner-1-fullscreen");

        page.performClick();
        // The click opens a VIEW intent to the ad server's click URL, not to the target page.
        Intent link = shadowOf(full).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("http://raltevio.ru/click" + q));
        // The browser's part: the click goes through the ad server.
        App.get(link.getDataString());
        assertEquals(1, hits("raltevio.ru/click" + q).size());

        // The ImageView beside the page in its parent is the close button.
        App.find((View) page.getParent(), ImageView.class, null).performClick();
        assertTrue(full.isFinishing());
        // The close event is expected after the activity is already finishing.
        App.until("the close event", () -> hits("raltevio.ru/event/close" + q).size() == 1);
    }

    @Test
    public void bottomBannerOnListScreen() throws Exception {
        Activity menu = start().get();
        // Clicks the menu entry whose text is "Все серии" to open the list screen.
        for (View v : menu.findViewById(R.id.menu_container).getTouchables()) {
            if (App.text(v).equals("Все серии")) v.performClick();
        }
        Activity list = follow(menu).get();
        View block = list.findViewById(R.id._bannerBlock);
        RalteVioWebView page = banner(block);
        // The bottom banner is loaded as HTML data with a base URL, so the image URL is looked for
        // in that data.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("http://raltevio.ru/img/bottom.png"));
        // null stands for the URL, since the page was loaded from data.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        // Both are awaited only after onPageFinished, along with a single show hit for the bottom
        // slot.
        App.until("the close button and the shown pixel", () -> App.find(block, ImageView.class, null) != null
                && hits("raltevio.ru/event/show?slot=bottom&puid14=android_phone").size() == 1);
        App.screen(list, "banner-2-bottom");

        App.find(block, ImageView.class, null).performClick();
        assertEquals(View.GONE, block.getVisibility());
        // The page's parent is detached from the block, not just hidden.
        assertNull(((View) page.getParent()).getParent());
    }

    /** A slot with no banner for the device (none for a tablet's full screen) closes at once. */
    @Test
    @Config(qualifiers = "large-land")
    public void noBannerHidesIt() throws Exception {
        Activity full = fullScreen().get();
        App.until("the banner's answer", full::isFinishing);
        // Exactly one banner request was made for the tablet's full-screen slot.
        assertEquals(1, hits("raltevio.ru/banner?slot=full&puid14=android_pad").size());
    }
}
