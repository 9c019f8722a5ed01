/*
 * Drives push handling end to end. push() builds a GCM RECEIVE broadcast from key/value extras,
 * delivers it to the receiver the manifest declares, then runs the GcmIntentService it started and
 * returns notification id 1. tap() sends that notification's content intent and returns the
 * activity intent it started. The tests check that a VideoId opens its episode in MainActivity,
 * also through a new intent while it runs. They also check that the "type" extra picks a fragment
 * class or falls back to SplashActivity.
 */
package sts.molodezhka.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import sts.molodezhka.App;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.fragments.SplashActivity;

/** J33: a push message becomes a notification; its tap opens the episode, a section, or the splash. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

    /**
     * Runs before every test, so each push is handled with App's servers and network set up.
     */
    @Before
    public void servers() throws Exception {
        App.servers();
        App.network(true, true);
    }

    /**
     * Plays the system and GCM: the message goes, as an ordered broadcast, to the receiver the
     * manifest names for it, and the service it starts under a wake lock handles it and releases the
     * lock. Returns the notification.
     */
    static Notification push(String... extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        // Takes the first receiver the manifest declares for this action and category, then builds
        // it through its no-argument constructor.
        ResolveInfo declared = app.getPackageManager().queryBroadcastReceivers(message, 0).get(0);
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(declared.activityInfo.name).newInstance();
        app.registerReceiver(receiver, new IntentFilter(message.getAction()));
        app.sendOrderedBroadcast(message, null);
        // Lets the ordered broadcast reach the receiver before it is unregistered.
        App.idleFor(100);
        app.unregisterReceiver(receiver);
        // The receiver must hold a wake lock when it starts the service, and handling the intent
        // must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** The notification tapped: the activity intent it sends. */
    static Intent tap(Notification n) throws Exception {
        // Sending the PendingIntent starts its activity; the shadow application records that start
        // for the next line.
        n.contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void episode() throws Exception {
        Notification n = push("alert", "Новая серия уже на сайте", "VideoId", "1011");
        assertEquals("Новая серия уже на сайте", shadowOf(n).getContentText());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap(n)).setup();
        // Waits until the window's text begins with the episode title for VideoId 1011.
        App.until("the episode", () -> App.text(main.get().getWindow().getDecorView()).startsWith("Серия 11"));
        App.screen(main.get(), "J33-push-episode");

        // Tapped while the app runs, the next one reaches the same activity with its own episode.
        main.newIntent(tap(push("alert", "Серия 9 в эфире", "VideoId", "1009")));
        // The second push's episode must replace the first in the same activity.
        App.until("the next episode", () -> App.text(main.get().getWindow().getDecorView()).startsWith("Серия 9"));
    }

    @Test
    public void typeToScreen() throws Exception {
        // Each type maps to a fragment class named in MainActivity's "clazz" extra.
        String[][] cases = {{"4", "sts.molodezhka.fragments.news.NewsFragment"},
                {"7", "sts.molodezhka.fragments.SpecFragment"}, {"0", "sts.molodezhka.fragments.about.AboutFragment"}};
        for (String[] c : cases) {
            Intent open = tap(push("alert", "type " + c[0], "type", c[0]));
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(c[1], open.getStringExtra("clazz"));
        }
        // These types open SplashActivity with no "clazz" extra.
        for (String type : new String[] {"1", "2", "9"}) {
            Intent open = tap(push("alert", "type " + type, "type", type));
            assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
            assertNull(open.getStringExtra("clazz"));
        }
        // A push with no type opens AboutFragment, the same screen as type "0".
        assertTrue(tap(push("alert", "no type")).getStringExtra("clazz").endsWith("AboutFragment"));
    }
}
