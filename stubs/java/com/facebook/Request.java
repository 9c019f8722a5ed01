// Stand-in for Facebook SDK 3's com.facebook.Request: answers the "me" request with the stand-in user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * No Graph API server is asked. The answer comes on the main thread: the stand-in user (id "1",
 * as signed in by Session) while the session is open, else no user (null).
 */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private static final String STAND_IN_USER_ID = "1";
    private static final String STAND_IN_NAME = "Ivan Petrov";

    private final Session session;
    private final GraphUserCallback callback;

    Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                if (session != null && session.isOpened()) {
                    user = new GraphUser() {
                        @Override
                        public String getId() {
                            return STAND_IN_USER_ID;
                        }

                        @Override
                        public String getName() {
                            return STAND_IN_NAME;
                        }
                    };
                }
                if (callback != null) {
                    callback.onCompleted(user, new Response());
                }
            }
        });
    }
}
