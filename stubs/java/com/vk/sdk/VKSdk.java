// Stand-in for the VK SDK's com.vk.sdk.VKSdk: signs in a stand-in user (id "1") after an OK/Cancel dialog.
package com.vk.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;

/**
 * One listener (the last initialize wins) and one token, kept for the life of the process.
 * authorize shows a dialog on VKUIHelper.getTopActivity(): OK gives onReceiveNewToken with the
 * stand-in user's token, Cancel or Back gives onAccessDenied with error code -102 (cancelled).
 */
public class VKSdk {

    private static final String STAND_IN_USER_ID = "1";
    private static final int ERROR_CANCELLED = -102;
    private static final int ERROR_NO_ACTIVITY = -1;

    private static VKSdkListener listener;
    private static String appId;
    private static VKAccessToken accessToken;

    private VKSdk() {
    }

    public static void initialize(VKSdkListener sdkListener, String vkAppId) {
        listener = sdkListener;
        appId = vkAppId;
    }

    /** The token lives in memory, so there is nothing more to restore. */
    public static boolean wakeUpSession() {
        return isLoggedIn();
    }

    public static boolean isLoggedIn() {
        return accessToken != null;
    }

    public static VKAccessToken getAccessToken() {
        return accessToken;
    }

    public static void authorize(String[] scope) {
        authorize(scope, false, false);
    }

    /** revoke and forceOAuth are accepted; the dialog is shown either way. */
    public static void authorize(String[] scope, boolean revoke, boolean forceOAuth) {
        Activity activity = VKUIHelper.getTopActivity();
        if (activity == null) {
            if (listener != null) {
                listener.onAccessDenied(new VKError(ERROR_NO_ACTIVITY));
            }
            return;
        }
        final boolean[] answered = {false};
        new AlertDialog.Builder(activity)
                .setTitle("VK")
                .setMessage("Allow app " + appId + " access to: " + TextUtils.join(", ", scope) + "?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (answered[0]) return;
                        answered[0] = true;
                        VKAccessToken token = new VKAccessToken();
                        token.userId = STAND_IN_USER_ID;
                        accessToken = token;
                        if (listener != null) {
                            listener.onReceiveNewToken(token);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (answered[0]) return;
                        answered[0] = true;
                        if (listener != null) {
                            listener.onAccessDenied(new VKError(ERROR_CANCELLED));
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (answered[0]) return;
                        answered[0] = true;
                        if (listener != null) {
                            listener.onAccessDenied(new VKError(ERROR_CANCELLED));
                        }
                    }
                })
                .show();
    }
}
