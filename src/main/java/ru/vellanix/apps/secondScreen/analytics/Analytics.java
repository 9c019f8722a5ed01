/*
 * Sends widget share, display and interaction events to two analytics backends, a Google Analytics
 * tracker and the Yandex Metrica counter. Each send method first builds a target string of the
 * form "widget_<type>_<uid>". It then reports a slash-joined event path to Metrica and sends a
 * matching hit through one shared tracker. That tracker is created on first use and kept in a
 * static field, so every later call reuses it.
 */
package ru.vellanix.apps.secondScreen.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.Counter;
import com.yandex.metrica.MetricaContentProvider;

public class Analytics {

    private static final boolean DEBUG = false;

    private static Tracker currentGATracker;

    private static final String SS_TRACKER_ID = "UA-00000000-0";

    /**
     * Adds nothing to MetricaContentProvider; it only gives that provider a class nested inside
     * this one.
     */
    public static class YandexMetricaProvider extends MetricaContentProvider {}

    /**
     * Builds the tracker from the GoogleAnalytics singleton on the first call only. Dry run is
     * switched off, so hits are actually sent.
     */
    public static Tracker getGATrackerInstance(Context context){
        if (currentGATracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            analytics.setDryRun(false);

            currentGATracker = analytics.newTracker(SS_TRACKER_ID);
        }
        return  currentGATracker;
    }

    public static void sendShareEvent(Context context, String network, String type, Long uid) {
        // Because uid is a boxed Long, String.valueOf turns null into "null". For example, type
        // "poll" and uid 42 give "widget_poll_42".
        String target = String.format("widget_%s_%s", type, String.valueOf(uid));
        Tracker tracker = getGATrackerInstance(context);
        // The tracker is shared, so clearing the screen name keeps a screen set by an earlier hit
        // off this one.
        tracker.setScreenName(null);
        tracker.send(new HitBuilders.SocialBuilder()
                .setAction("widget_share")
                .setNetwork(network)
                .setTarget(target)
                .build()
        );
        // With network "vk" the Metrica event is "widget_share/widget_poll_42/vk".
        Counter.sharedInstance().reportEvent("widget_share/" + target + "/" + network);
    }

    public static void sendViewEvent(Context context, String type, long uid) {
        String target = String.format("widget_%s_%d", type, uid);

        Counter.sharedInstance().reportEvent("widget_display/" + target);
        Tracker tracker = getGATrackerInstance(context);
        tracker.setScreenName(null);
        tracker.send(new HitBuilders.EventBuilder()
                .setAction(target)
                .setCategory("widget_display")
                .build()
        );
    }

    /**
     * This overload also carries a numeric value, which is appended to the Metrica path and set as
     * the hit's event value.
     */
    public static void sendInteractiveEvent(Context context, String interactType, String type, long uid, long value) {
        String target = String.format("widget_%s_%d", type, uid);
        String label = interactType;

        Counter.sharedInstance().reportEvent("widget_interact/" + target + "/" + label + "/" + value);
        Tracker tracker = getGATrackerInstance(context);
        tracker.setScreenName(null);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("widget_interact")
                .setAction(target)
                .setLabel(label)
                .setValue(value)
                .build()
        );
    }

    /**
     * This overload carries only a label, with no numeric value.
     */
    public static void sendInteractiveEvent(Context context, String type, long uid, String label) {
        String target = String.format("widget_%s_%d", type, uid);

        Counter.sharedInstance().reportEvent("widget_interact/" + target + "/" + label);
        Tracker tracker = getGATrackerInstance(context);
        tracker.setScreenName(null);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("widget_interact")
                .setAction(target)
                .setLabel(label)
                .build()
        );
    }
}
