package ru.raltevio.android;

import android.content.Context;
import android.content.SharedPreferences;

import sts.molodezhka.basic.MolodezhkaApplication;

/**
 * The user id lives in the application's SharedPreferences once MolodezhkaApplication.context is
 * set, and in memory before that. Null until a server has set one.
 */
public class AdManager {

    private static final String PREFS_NAME = "raltevio";
    private static final String KEY_USER_ID = "luid1";

    private static String userId;

    public static String getUserId() {
        final Context context = MolodezhkaApplication.context;
        if (context != null)
            return prefs(context).getString(KEY_USER_ID, userId);
        return userId;
    }

    public static void setUserId(String id) {
        userId = id;
        final Context context = MolodezhkaApplication.context;
        if (context != null)
            prefs(context).edit().putString(KEY_USER_ID, id).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
