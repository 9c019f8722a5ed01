/*
 * Robolectric tests of sharing a card to Twitter through ShareActivity, run against App's test
 * servers with the network on. tweet opens the share screen with a card's extras, waits and
 * presses the Twitter button of the latest dialog. One test signs in once and checks that a second
 * share posts with no new token request and that both shares are scored under the card's id. The
 * other declines the sign-in and checks that nothing is posted or scored although the authorize
 * page was requested.
 */
package org.ixdanix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.vellanix.apps.secondScreen.Auth.ProfileTest;
import ru.vellanix.apps.secondScreen.Social.ShareActivity;
import sts.molodezhka.App;
import sts.molodezhka.R;

/** What a Twitter share rests on: the kept token, a post without a picture, a cancelled sign-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterokTest {

    @Before
    public void servers() throws Exception {
        App.servers();
        App.network(true, true);
    }

    /** The share screen as a card's share button starts it, its Twitter button pressed. */
    static ShareActivity tweet(long uid, String image) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra(ShareActivity.TEXT, "Кто это?").putExtra(ShareActivity.IMAGE_URL, image)
                .putExtra(ShareActivity.WIDGET_TYPE, "WhoIs").putExtra(ShareActivity.WIDGET_UID, uid);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // Gives the share screen 300 ms to show its dialog before getLatestDialog looks it up.
        App.idleFor(300);
        // R.id.tw is the Twitter button in that dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tw).performClick();
        return share;
    }

    @Test
    public void keptTokenPostsStraight() throws Exception {
        ShareActivity first = tweet(7303, "http://videomore.ru/images/thumb2.png");
        // true approves the sign-in.
        ProfileTest.authorizeTwitter(true);
        App.until("the first tweet", first::isFinishing);
        // Counts are read here rather than assumed zero, so earlier traffic in App's log cannot
        // affect the assertions.
        int signIns = App.count("/oauth/request_token");
        int tweets = App.count("POST api.twitter.com/1.1/statuses/update.json ");

        // A null image makes the second share a text-only post.
        ShareActivity second = tweet(7303, null);
        App.until("the second tweet", second::isFinishing);
        assertEquals(signIns, App.count("/oauth/request_token"));
        // An unchanged request_token count with exactly one more update shows the kept token was
        // used.
        assertEquals(tweets + 1, App.count("POST api.twitter.com/1.1/statuses/update.json "));
        // Both shares carry w_id 7303_tw, so two hits mean each share was scored once.
        App.until("the share scores", () -> App.count("&w_id=7303_tw&") == 2);
    }

    @Test
    public void cancelledSignInPostsNothing() throws Exception {
        int tweets = App.count("/1.1/statuses/update");
        ShareActivity share = tweet(7304, null);
        ProfileTest.authorizeTwitter(false);
        App.until("the share screen to close", share::isFinishing);
        // Waits 500 ms more, so a late post or score would still show up before the negative
        // checks.
        App.idleFor(500);
        assertEquals(tweets, App.count("/1.1/statuses/update"));
        // No w_id for 7304 with any suffix means nothing was scored.
        assertFalse(App.received().contains("&w_id=7304_"));
        // The authorize page was reached, so the sign-in did start before it was cancelled.
        assertTrue(App.received().contains("GET api.twitter.com/oauth/authorize?oauth_token="));
    }
}
