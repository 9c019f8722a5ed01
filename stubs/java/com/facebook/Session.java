// Stand-in for Facebook SDK 3's com.facebook.Session: a session that opens at once for a stand-in user.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * No sign-in service is asked: opening signs in the stand-in user (id "1") and tells the
 * callbacks OPENED on the main thread, as the real sign-in would after its round trip.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /** Accepted: the stand-in user grants every permission. */
        public OpenRequest setPermissions(String... permissions) {
            return this;
        }
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();

    Session() {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** allowLoginUI is accepted: the stand-in user is always signed in without one. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        setActiveSession(session);
        if (callback != null) {
            session.addCallback(callback);
        }
        session.open();
        return session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public void openForPublish(OpenRequest request) {
        if (request.callback != null) {
            addCallback(request.callback);
        }
        open();
    }

    void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void open() {
        state = SessionState.OPENED;
        final SessionState newState = state;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, null);
                }
            });
        }
    }
}
