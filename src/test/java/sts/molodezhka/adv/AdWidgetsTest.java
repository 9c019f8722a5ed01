/*
 * Checks that an advertising widget and an adv_video widget, parsed from JSON, appear in the
 * second-screen feed as their own card types, send each pixel only once, and start the right
 * activity when tapped. The test reaches the feed the way a user does, from the phone menu. It
 * then hands the feed the same two-widget array twice from a background thread and idles the main
 * looper after each delivery. Next, find scrolls the list to get each card by its uid, and the
 * clicks are checked through the next started Intent.
 */
package sts.molodezhka.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sts.molodezhka.App.follow;
import static sts.molodezhka.App.hits;
import static sts.molodezhka.adv.VideoAdTest.start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.vellanix.apps.secondScreen.SecondScreenFragment;
import ru.vellanix.apps.secondScreen.VideoPlayer;
import ru.vellanix.apps.secondScreen.widgetViews.AdWidgetView;
import ru.vellanix.apps.secondScreen.widgetViews.AdvVideoWidgetView;
import ru.vellanix.apps.secondScreen.widgetViews.WidgetView;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.WidgetFactory;
import sts.molodezhka.App;
import sts.molodezhka.R;
import sts.molodezhka.fragments.MainActivity;

/** J21: the advertising and adv_video widgets in the second-screen feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdWidgetsTest {

    /**
     * Single-quoted JSON, which org.json's parser accepts. Uid 9001 is the advertising card and
     * uid 9002 is the video card. Each card's raltevio_pixel URL is what the pixel counts match,
     * and its url is what the tap Intents must carry. The video's video_url "1008" must come back
     * as the player's TRACK_ID.
     */
    private static final String WIDGETS = "[{'uid': 9001, 'type': 'advertising', 'offset': 10, 'content': {"
            + "'title': 'Сок «Утро»', 'description': 'Свежий сок к матчу', 'url': 'http://videomore.ru/promo/juice',"
            + "'raltevio_pixel': 'http://raltevio.ru/event/widget?uid=9001', 'images_urls': [{'aspect': '3.5',"
            + "'image': {'androphone': 'http://raltevio.ru/img/bottom.png'}}]}},"
            + "{'uid': 9002, 'type': 'adv_video', 'offset': 20, 'content': {'description': 'Ролик телефона',"
            + "'video_url': '1008', 'url': 'http://videomore.ru/promo/phone',"
            + "'raltevio_pixel': 'http://raltevio.ru/event/widget?uid=9002', 'images_urls': [{'aspect': '1.7',"
            + "'image': {'androphone': 'http://videomore.ru/images/thumb2.png'}}]}}]";

    @Before
    public void servers() throws Exception {
        // Runs before each test, so every test starts with the servers and network already set.
        App.servers();
        App.network(true, true);
    }

    @Test
    public void adWidgetsInFeed() throws Exception {
        Activity menu = start().get();
        for (View v : menu.findViewById(R.id.menu_container).getTouchables()) {
            // Clicks the touchable whose whole text is the second-screen label. If no view
            // matches, nothing opens, and follow at the next step fails.
            if (App.text(v).equals("Второй экран")) v.performClick();
        }
        // The activity the menu started; its mContent is the feed fragment that receives widget
        // updates.
        MainActivity main = (MainActivity) follow(menu).get();
        SecondScreenFragment feed = (SecondScreenFragment) main.mContent;
        JSONArray json = new JSONArray(WIDGETS);
        // Array order matches the JSON: index 0 is uid 9001 and index 1 is uid 9002.
        BaseWidget[] widgets = {WidgetFactory.parseWidget(json.getJSONObject(0)), WidgetFactory.parseWidget(json.getJSONObject(1))};
        // Delivered as TranslationManager delivers them: from its own thread, twice; shown, each
        // sends its pixel once.
        for (int i = 0; i < 2; i++) {
            Thread t = new Thread(() -> feed.onTranslationUpdate(widgets));
            t.start();
            // join makes each delivery finish before the looper idles, so the two deliveries never
            // overlap.
            t.join();
            App.idleFor(500);
        }
        ListView list = (ListView) main.findViewById(R.id.listView);
        App.screen(main, "adwidgets-1-feed");
        WidgetView ad = find(list, 9001), video = find(list, 9002);
        assertTrue(ad instanceof AdWidgetView && video instanceof AdvVideoWidgetView);
        // The card's visible texts in order: title, description, and the two button labels.
        assertEquals("Сок «Утро» | Свежий сок к матчу | Купить | Поделиться", App.text(ad));
        // Exactly one hit per pixel even though the widgets were delivered twice; a second pixel
        // would make the wait fail.
        App.until("the widgets' pixels", () -> hits("raltevio.ru/event/widget?uid=9001").size() == 1
                && hits("raltevio.ru/event/widget?uid=9002").size() == 1);

        ad.findViewById(R.id.buyBtn).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The buy button opens the widget's url with ACTION_VIEW.
        assertEquals("http://videomore.ru/promo/juice", link.getDataString());

        video.findViewById(R.id.play_btn).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("1008", player.getStringExtra(VideoPlayer.TRACK_ID));
        assertEquals("http://videomore.ru/promo/phone", player.getStringExtra(VideoPlayer.ADV_LINK));
        // The uid arrives as a long extra; the default 0 would show that it is missing.
        assertEquals(9002L, player.getLongExtra("WIDGET_UID", 0));
    }

    /** The feed's card of a widget, scrolled to. */
    private static WidgetView find(ListView list, long uid) throws Exception {
        // Only on-screen rows exist as children, so each position is selected to scroll it into
        // view, and then the visible children are searched.
        for (int p = 0; p < list.getCount(); p++) {
            list.setSelection(p);
            App.idleFor(40);
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                if (v instanceof WidgetView && ((WidgetView) v).getWidgetInfo().getId() == uid) return (WidgetView) v;
            }
        }
        // Reached only if no position brought a card with this uid into view.
        throw new AssertionError("no widget " + uid + " in the feed");
    }
}
