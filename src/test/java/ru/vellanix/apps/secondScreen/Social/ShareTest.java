/*
 * Shares a second-screen card through ShareActivity to each social service and checks the share
 * scores sent. It uses ProfileTest's steps for the menu, the permission dialogs and Twitter's
 * page. card builds a who_is widget through WidgetFactory and WidgetViewFactory, and openShare
 * presses its share button and starts ShareActivity from the intent the feed started. Scores are
 * found in the received requests by w_id values made of the card's uid and a service suffix, such
 * as 7301_vk.
 */
package ru.vellanix.apps.secondScreen.Social;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.vellanix.apps.secondScreen.Auth.ProfileTest;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgetViews.WidgetViewFactory;
import ru.vellanix.apps.secondScreen.widgets.WidgetFactory;
import sts.molodezhka.App;
import sts.molodezhka.R;

/** J32: a second-screen card shared to VK, Facebook and Twitter earns its share score. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    @Before
    public void servers() throws Exception {
        App.servers();
        App.network(true, true);
    }

    /** A "who is" card of the feed, as the feed's adapter builds it. */
    static View card(Activity feed, long uid) throws Exception {
        // The JSON gives the same picture for pad and phone, so either layout shares that image.
        return WidgetViewFactory.createWidget(feed, WidgetFactory.parseWidget(new JSONObject("{\"type\":\"who_is\",\"uid\":"
                + uid + ",\"offset\":0,\"content\":{\"title\":\"Кто это?\",\"description\":\"Капитан команды\",\"images_urls\":"
                + "[{\"image\":{\"andropad\":\"http://videomore.ru/images/thumb2.png\",\"androphone\":\"http://videomore.ru/images/thumb2.png\"}}]}}")),
                null, WidgetStateStorage.INSTANCE);
    }

    /** The card's share button pressed: the share screen; its dialog is the latest one. */
    static ShareActivity openShare(Activity feed, View card) throws Exception {
        card.findViewById(R.id.share_btn).performClick();
        // The feed only records the share intent, so ShareActivity is built from it by hand.
        Intent intent = shadowOf(feed).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The pause lets the share dialog show, so callers can read it as the latest dialog.
        App.idleFor(300);
        return share;
    }

    @Test
    public void shareCard() throws Exception {
        Activity feed = ProfileTest.open("Второй экран");
        View card = card(feed, 7301);
        // The same card is shared three times, with a new ShareActivity each round.
        for (int button : new int[] {R.id.vk, R.id.fb, R.id.tw}) {
            ShareActivity share = openShare(feed, card);
            // Only the VK round takes the screenshot of the share dialog.
            if (button == R.id.vk) App.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "J32-share");
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            if (button == R.id.tw) {
                ProfileTest.authorizeTwitter(true);
            } else {
                ProfileTest.allow();
            }
            // A round is done when the share screen finishes, before the next round starts.
            App.until("the post", share::isFinishing);
        }
        // The wait is on Twitter's score; the VK and Facebook scores are then checked in the same
        // received text.
        App.until("the share scores", () -> App.received().contains("&w_id=7301_tw&"));
        String received = App.received();
        assertTrue(received.contains("&w_id=7301_vk&"));
        assertTrue(received.contains("&w_id=7301_fb&"));
        // The tweet carries the card's text and picture.
        String tweet = App.hits("api.twitter.com/1.1/statuses/update_with_media.json").get(0);
        assertTrue(tweet.contains("name=\"status\"") && tweet.contains("Капитан команды"));
    }

    @Test
    public void cancelEarnsNothing() throws Exception {
        Activity feed = ProfileTest.open("Второй экран");
        View card = card(feed, 7302);
        ShareActivity share = openShare(feed, card);
        ShadowDialog.getLatestDialog().findViewById(R.id.close_btn).performClick();
        // Closing finishes the share screen at once.
        assertTrue(share.isFinishing());

        share = openShare(feed, card);
        ShadowDialog.getLatestDialog().findViewById(R.id.fb).performClick();
        App.until("the Facebook dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idleFor(1000);
        assertTrue(share.isFinishing());
        // No score for any service was sent for uid 7302.
        assertFalse(App.received().contains("&w_id=7302_"));
    }
}
