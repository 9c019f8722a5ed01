// Stand-in for the VK SDK's com.vk.sdk.VKUIHelper: tracks the activity the SDK shows its dialogs on.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    private static Activity topActivity;

    private VKUIHelper() {
    }

    public static void onCreate(Activity activity) {
        topActivity = activity;
    }

    public static void onResume(Activity activity) {
        topActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (topActivity == activity) {
            topActivity = null;
        }
    }

    /** Nothing to receive: the stand-in signs in through a dialog, not another activity. */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static Activity getTopActivity() {
        return topActivity;
    }
}
