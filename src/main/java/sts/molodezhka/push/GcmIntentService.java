/*
 * Receives push message intents, turns their string extras into typed fields, and posts one
 * notification whose tap opens either a single video or a screen chosen by the "type" code.
 * onHandleIntent calls fillExtras before anything else, because sendNotification and
 * notifyPendingIntent read only those fields. sendNotification picks the path: a nonzero VideoId
 * goes to the two-argument overload, and any other message is routed through SCREEN_MAP. Both
 * paths post under NOTIFICATION_ID, so a new push replaces the previous notification instead of
 * adding one. The wake lock is released at the end whether or not a notification was shown.
 */
package sts.molodezhka.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.apache.commons.lang3.StringUtils;

import sts.molodezhka.R;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.fragments.SpecFragment;
import sts.molodezhka.fragments.SplashActivity;
import sts.molodezhka.fragments.about.AboutFragment;
import sts.molodezhka.fragments.allvideos.AllVideosFragment;
import sts.molodezhka.fragments.allvideos.OneVideoFragment;
import sts.molodezhka.fragments.heroes.HeroesFragment;
import sts.molodezhka.fragments.materials.MaterialsFragment;
import sts.molodezhka.fragments.news.NewsFragment;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Both notification paths post under this ID, so only the latest push stays visible.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	
	public static final String TAG = "PushNotification";
	
	/**
	 * Codes sent in the "type" extra. SERIES and OPEN_APPLICATION have no SCREEN_MAP entry, so
	 * they open SplashActivity.
	 */
	public static final int ABOUT_PROJECT = 0;
	public static final int SERIES = 1;
	public static final int OPEN_APPLICATION = 2;
	public static final int ALL_SERIES = 3;
	public static final int NEWS_LIST = 4;
	public static final int PHOTOS_LIST = 5;
	public static final int HEROES_LIST = 6;
	public static final int SPEC_PAGE = 7;
	
	/**
	 * Maps a type code to the canonical class name sent as the "clazz" extra. It is filled in an
	 * instance initializer, so entries are added whenever a service instance is built.
	 */
	private static final SparseArray<String> SCREEN_MAP = new SparseArray<String>();

	{
		SCREEN_MAP.append(ABOUT_PROJECT, 		AboutFragment.class.getCanonicalName());
		SCREEN_MAP.append(ALL_SERIES,			AllVideosFragment.class.getCanonicalName());
		SCREEN_MAP.append(NEWS_LIST,			NewsFragment.class.getCanonicalName());
		SCREEN_MAP.append(PHOTOS_LIST,			MaterialsFragment.class.getCanonicalName());
		SCREEN_MAP.append(HEROES_LIST,			HeroesFragment.class.getCanonicalName());
		SCREEN_MAP.append(SPEC_PAGE,			SpecFragment.class.getCanonicalName());
	}

	/**
	 * Set by fillExtras for each intent. IntentService handles one intent at a time on its worker
	 * thread, so these fields hold only the current message.
	 */
	private Bundle extras;
	private Integer type;
	private Long videoMoreId;
	private String alert;
	private Integer badge;
	private Integer videoId;
	
	/**
	 * IntentService uses this string as the name of its worker thread.
	 */
	public GcmIntentService() {
		super(MainActivity.SENDER_ID);
	}
	public GcmIntentService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		extras = intent.getExtras();
		
		fillExtras(extras);
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Only real data messages, with a GCM type of MESSAGE_TYPE_MESSAGE, produce a
		// notification; other GCM message types only release the wake lock.
		if (!extras.isEmpty()	// has effect of unparcelling Bundle
				&& GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			sendNotification();
			Log.i(TAG, "Received: " + extras.toString());
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * A missing key becomes "0" through defaultString, and a non-numeric value makes
	 * Integer.valueOf throw NumberFormatException. For example, extras {type:"4", alert:"Hi"} give
	 * type 4, videoId 0 and badge 0.
	 */
	void fillExtras(Bundle extras) {
		type = Integer.valueOf(StringUtils.defaultString(extras.getString("type"), "0"));
		videoMoreId = Long.valueOf(StringUtils.defaultString(extras.getString("VideoMoreId"), "0"));
		alert = extras.getString("alert");
		badge = Integer.valueOf(StringUtils.defaultString(extras.getString("Badge"), "0"));
		videoId = Integer.valueOf(StringUtils.defaultString(extras.getString("VideoId"), "0"));
	}

	// Put the video ID into the notification and issue it.
	private void sendNotification(String msg, String videoId) {
		// The manager is kept in the field, so notifyPendingIntent can reuse it.
		mNotificationManager = (NotificationManager)
				this.getSystemService(Context.NOTIFICATION_SERVICE);

		 Intent videoIntent = new Intent(this, MainActivity.class);
		videoIntent.setAction("foo");
		// MainActivity reads "clazz" as the fragment to show; the video ID travels as a String.
		videoIntent.putExtra("clazz", OneVideoFragment.class.getCanonicalName());
		videoIntent.putExtra("VideoId", videoId);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, videoIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setAutoCancel(true)
		.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
		.setSound(alarmSound)
		.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
	}
	
	private void sendNotification() {

		Log.d("PUSH", extras.toString());
		
		// A videoId of 0 is the default fillExtras uses for a missing key, so only a real ID takes
		// the video path.
		if (videoId != null && videoId.intValue() != 0) {
			sendNotification(alert, String.valueOf(videoId));
		} else {
			Intent intent = null;
			PendingIntent pendingIntent = null;
			
			// For example, type 4 yields the NewsFragment name and opens MainActivity, while type
			// 1 yields null and opens SplashActivity with a null "clazz".
			String fragmentClass = SCREEN_MAP.get(type, null);
            Class<?> c = fragmentClass == null ? SplashActivity.class : MainActivity.class;
			intent = new Intent(this, c);
			intent.setAction("foo");
			intent.putExtra("clazz", fragmentClass);
			
			pendingIntent = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			notifyPendingIntent(pendingIntent);
		}
	}

	private void notifyPendingIntent(PendingIntent contentIntent) {
		// This path may run in a fresh instance where the video path never set the manager, so it
		// is fetched here if missing.
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager)
					this.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(getString(R.string.app_name))
		.setContentText(alert)
		.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		.setContentIntent(contentIntent)
		.setAutoCancel(true);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
	}
}
