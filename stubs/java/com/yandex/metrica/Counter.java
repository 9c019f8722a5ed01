// Stand-in for Yandex Metrica's com.yandex.metrica.Counter: logs (android.util.Log) the events it would report.
package com.yandex.metrica;

import android.content.Context;
import android.util.Log;

/**
 * Only logs each event to logcat, and only flags initialization, where the real Metrica Counter
 * sends events to the Metrica service.
 */
public class Counter {

    private static final String TAG = "YandexMetrica";

    private static final Counter INSTANCE = new Counter();

    private static volatile boolean initialized;

    private Counter() {
    }

    public static void initialize(Context context) {
        initialized = true;
        Log.i(TAG, "initialized for " + context.getPackageName());
    }

    public static Counter sharedInstance() {
        return INSTANCE;
    }

    public void reportEvent(String eventName) {
        Log.i(TAG, (initialized ? "report event: " : "not initialized, event dropped: ") + eventName);
    }
}
