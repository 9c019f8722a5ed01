// Stand-in for Flurry's com.flurry.android.FlurryAgent: logs (android.util.Log) the sessions and events it would send.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "start session, key " + apiKey + ", " + context.getClass().getName());
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "end session, " + context.getClass().getName());
    }
}
