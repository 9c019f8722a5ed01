/*
 * Drives VideoAdvPlayerActivity with roll URLs and checks the video it plays, the countdown and
 * Skip timing, the event requests it sends, the tap-through link, the cases where it closes
 * itself, and the uid it carries from one ad to the next. The helper ad() builds the player with a
 * roll Intent, then waits until either a video URI is set or the activity is finishing. When a URI
 * is set, it checks the media file and prepares the video. start() is also used by the widget
 * tests to reach the screen after the splash. Counts come from hits, so each expected request is
 * checked by its full query.
 */
package sts.molodezhka.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sts.molodezhka.App.follow;
import static sts.molodezhka.App.hits;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.App;
import sts.molodezhka.R;
import sts.molodezhka.fragments.advertising.VideoAdvPlayerActivity;

/** J18: an episode's video ad rolls (VideoAdvPlayerActivity) against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoAdTest {

    @Before
    public void servers() throws Exception {
        // Runs before each test.
        App.servers();
        App.network(true, true);
    }

    /** The screen after the splash, built. */
    public static ActivityController<? extends Activity> start() throws Exception {
        // Launches the app and returns the activity the splash hands over to.
        return follow(App.launch().get());
    }

    /** The ad player of a roll URL, as AdvProxyRoll starts it, run until its video plays. */
    static ActivityController<VideoAdvPlayerActivity> ad(Intent intent, String file) throws Exception {
        // setup() takes the player through create, start and resume, which starts its roll
        // request.
        ActivityController<VideoAdvPlayerActivity> c = Robolectric.buildActivity(VideoAdvPlayerActivity.class, intent).setup();
        VideoView video = c.get().findViewById(R.id.videoView);
        // Finishing also ends the wait, so an ad that cannot be played returns at once instead of
        // timing out.
        App.until("the ad video", () -> shadowOf(video).getVideoURIString() != null || c.get().isFinishing());
        // Closed players return early; callers then pass null for file because it is never
        // checked.
        if (c.get().isFinishing()) return c;
        assertEquals("http://raltevio.ru/media/" + file, shadowOf(video).getVideoURIString());
        // Prepares the video with a 4000 ms length, which is what starts playback and the
        // countdown.
        App.prepare(video, 4000);
        return c;
    }

    static Intent roll(String url) {
        // The roll URL is the only extra the player is given here.
        return new Intent(RuntimeEnvironment.getApplication(), VideoAdvPlayerActivity.class)
                .putExtra(VideoAdvPlayerActivity.ADV_ROLL_URL, url);
    }

    @Test
    public void episodePreRoll() throws Exception {
        Activity menu = start().get();
        App.until("the latest episode", () -> App.text(menu.getWindow().getDecorView()).contains("Серия 12"));
        // Tapping the latest episode's preview opens the episode screen, which starts its pre-roll
        // player with the roll URL for track 1012.
        menu.findViewById(R.id.imagePreviewVideoMenu).performClick();
        Activity episode = follow(menu).get();
        Intent pre = shadowOf(episode).getNextStartedActivity();
        assertEquals("http://raltevio.ru/roll/pre?track=1012", pre.getStringExtra(VideoAdvPlayerActivity.ADV_ROLL_URL));

        ActivityController<VideoAdvPlayerActivity> c = ad(pre, "juice.mp4");
        Activity a = c.get();
        TextView skip = a.findViewById(R.id.tvSkip), timer = a.findViewById(R.id.tvDownTimer);
        App.until("the countdown", () -> timer.getText().length() > 0);
        // The first tick shows the seconds left after it: the ad's 4 s less the one just begun.
        assertEquals("0:03", timer.getText().toString());
        // Skip stays hidden when the ad starts.
        assertEquals(View.GONE, skip.getVisibility());
        App.until("Skip", () -> skip.getVisibility() == View.VISIBLE);
        App.screen(a, "ad-1-preroll");
        // The query every event of this ad carries: ad name, roll kind, track and uid. Matching on
        // it counts only this ad's requests.
        String q = "?ad=juice&roll=pre&track=1012&uid=u";
        App.until("the midpoint event", () -> hits("raltevio.ru/event/midpoint" + q).size() == 1);
        assertEquals(1, hits("raltevio.ru/event/start" + q).size());
        assertEquals(1, hits("raltevio.ru/event/pixel" + q).size());
        // Start, pixel and the second counter are each sent exactly once by the midpoint.
        assertEquals(1, hits("videomore.ru/adriver/juice" + q).size());

        // A tap on the video opens the ad's link and ends the ad, which sends its end event.
        long t = SystemClock.uptimeMillis();
        View video = a.findViewById(R.id.videoView);
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A down at time t and an up at the same point 50 ms later form a tap.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Trailing digits are cut before comparing, so "…&uid=u42" compares as "…&uid=u".
        assertEquals("http://raltevio.ru/click" + q, link.getDataString().replaceFirst("\\d+$", ""));
        assertTrue(a.isFinishing());
        // Pausing and stopping the finishing player is what lets its end event go out; the next
        // wait looks for that event.
        c.pause().stop();
        App.until("the end event", () -> hits("raltevio.ru/event/end" + q).size() == 1);
    }

    /** The countdown runs from the ad's time, Back waits for Skip, and the ad ends itself at zero. */
    @Test
    public void countdownAndSkipTime() throws Exception {
        // The post-roll of track 1011, which plays phone.mp4.
        ActivityController<VideoAdvPlayerActivity> c = ad(roll("http://raltevio.ru/roll/post?track=1011"), "phone.mp4");
        // Timing starts once the video is prepared, and the later bounds are measured from this
        // point.
        long started = System.currentTimeMillis();
        Activity a = c.get();
        TextView skip = a.findViewById(R.id.tvSkip), timer = a.findViewById(R.id.tvDownTimer);
        App.until("the countdown", () -> timer.getText().length() > 0);
        // The countdown for this ad starts at "0:02".
        assertEquals("0:02", timer.getText().toString());
        a.onBackPressed();
        // Back before Skip appears does not finish the player.
        assertFalse(a.isFinishing());
        App.until("Skip", () -> skip.getVisibility() == View.VISIBLE);
        // Only lower bounds are checked: Skip appears no sooner than 900 ms, and the ad ends no
        // sooner than 2900 ms, so a slow run still passes.
        assertTrue(System.currentTimeMillis() - started >= 900);
        App.until("the ad to end itself", a::isFinishing);
        assertTrue(System.currentTimeMillis() - started >= 2900);
        assertEquals("0:00", timer.getText().toString());
    }

    /**
     * An ad that can't be played closes the player unplayed: its XML lacks a part (here its CloseTime), or its
     * video doesn't redirect.
     */
    @Test
    public void unplayableAdClosesThePlayer() throws Exception {
        // The mid2 roll's XML lacks its CloseTime, so the player closes without playing.
        assertTrue(ad(roll("http://raltevio.ru/roll/mid2?track=1010"), null).get().isFinishing());
        assertEquals(1, hits("raltevio.ru/roll/mid2?track=1010").size());
        // The roll is fetched once and its video is never requested.
        assertEquals(0, hits("raltevio.ru/video/draft").size());

        // Asks the local server to fail one request for the phone video, so the next ad's video
        // does not redirect.
        App.get("http://stand-in.local/fail?at=raltevio.ru/video/phone&times=1");
        assertTrue(ad(roll("http://raltevio.ru/roll/post?track=1011"), null).get().isFinishing());
        // The video was requested once, failed, and was not retried.
        assertEquals(1, hits("raltevio.ru/video/phone").size());
    }

    /**
     * The ad server's luid1 is kept and sent with the next ad; the other counter's luid1 (its own
     * domain) is not.
     */
    @Test
    public void luidKeptOnlyForItsDomain() throws Exception {
        ActivityController<VideoAdvPlayerActivity> first = ad(roll("http://raltevio.ru/roll/pre2?track=1009"), "phone.mp4");
        // Waits until both counters of the first ad have been hit.
        App.until("the counters", () -> hits("videomore.ru/adriver/phone?ad=phone&roll=pre2&track=1009").size() == 1
                && hits("raltevio.ru/event/pixel?ad=phone&roll=pre2&track=1009").size() == 1);
        String line = hits("raltevio.ru/event/pixel?ad=phone&roll=pre2&track=1009").get(0);
        // The uid is taken from the pixel request's query, the text after "&uid=": for "…&uid=abc"
        // that is "abc".
        String uid = line.substring(line.indexOf("&uid=") + 5);
        App.until("the first ad to end", first.get()::isFinishing);
        // The first player is destroyed before the second starts, so the uid can only reach the
        // second ad through what the app kept.
        first.pause().stop().destroy();

        ad(roll("http://raltevio.ru/roll/pause?track=1009"), "phone.mp4");
        App.until("the second ad's start", () -> hits("raltevio.ru/event/start?ad=phone&roll=pause&track=1009").size() == 1);
        // The second ad's start event must carry the same uid as the first ad's pixel.
        assertEquals(1, hits("raltevio.ru/event/start?ad=phone&roll=pause&track=1009&uid=" + uid).size());
    }
}
