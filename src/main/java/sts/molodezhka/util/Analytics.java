/*
 * Sends each screen start to both Google Analytics and Flurry, while a stop only ends the Flurry
 * session. Callers pair onStart with onStop, so every Flurry session that is started gets ended.
 */
package sts.molodezhka.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import sts.molodezhka.R;

public class Analytics {

	public static void onStart(Context context, String screenName) {
		onStartGA(context, screenName);
		onStartFlurry(context, screenName);
	}
	
	public static void onStop(Context context) {
		onStopFlurry(context);
	}
	
	
	private static void onStartGA(Context context, String screenName) {
		
		// A new tracker is built from the ID resource on every call; nothing is cached between
		// screens.
		Tracker current = GoogleAnalytics.getInstance(context).newTracker(context.getResources().getString(R.string.google_analytics_id));
		
		current.setScreenName(screenName);
		current.send(new HitBuilders.ScreenViewBuilder().build());

	}
	
	private static void onStartFlurry(Context context, String screenName) {
		// The session is started before the event is logged, and the screen name serves as the
		// Flurry event name.
		FlurryAgent.onStartSession(context, context.getString(R.string.flurryid_android));
		FlurryAgent.logEvent(screenName);		
	}
	
	private static void onStopFlurry(Context context) {
		FlurryAgent.onEndSession(context);		
	}	
}
