package sts.molodezhka.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    /** J33: a GCM message starts the service under a wake lock, which the service releases when done. */
    @Test
    public void messageStartsServiceAndServiceReleasesWakeLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("sts.molodezhka")
                .putExtra("alert", "Новая серия").putExtra("VideoId", "12");
        // Robolectric leaves manifest receivers unregistered here: register the one the manifest names for
        // the message, and deliver it as GCM does, ordered.
        IntentFilter filter = new IntentFilter(gcm.getAction());
        filter.addCategory("sts.molodezhka");
        app.registerReceiver((BroadcastReceiver) Class.forName(app.getPackageManager()
                .queryBroadcastReceivers(gcm, 0).get(0).activityInfo.name).newInstance(), filter, Context.RECEIVER_EXPORTED);
        app.sendOrderedBroadcast(gcm, null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("Новая серия", started.getStringExtra("alert"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Новая серия", shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID)
                .extras.getCharSequence("android.text").toString());
    }
}
