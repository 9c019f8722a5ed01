// Stand-in for Facebook SDK 3's com.facebook.UiLifecycleHelper: keeps an active Session and its callback for an activity.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    /** Makes sure there is an active session (not yet opened) and registers the callback with it. */
    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session();
            Session.setActiveSession(session);
        }
        if (callback != null) {
            session.addCallback(callback);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.removeCallback(callback);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * A tracked native share dialog call is answered here. There is no native Facebook app on this
     * device (FacebookDialog.canPresentShareDialog is false), so such a call can only fail.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback facebookDialogCallback) {
        if (pendingCall == null) {
            return;
        }
        FacebookDialog.PendingCall call = pendingCall;
        pendingCall = null;
        if (facebookDialogCallback != null) {
            facebookDialogCallback.onError(call, new FacebookException("no native Facebook app"), new Bundle());
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }
}
