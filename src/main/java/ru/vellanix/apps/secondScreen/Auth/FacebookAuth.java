package ru.vellanix.apps.secondScreen.Auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

/**
 * Sign-in through the Facebook SDK: opens the session, then loads the user with a "me" request.
 * The result goes once to the AuthListener given to login().
 */
public class FacebookAuth {
    private final Activity mActivity;
    private final UiLifecycleHelper mUiHelper;
    private AuthListener mListener;

    private final Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (mListener == null)
                return;
            if (session.isOpened()) {
                requestUser(session);
            } else if (exception != null || session.isClosed()) {
                AuthListener listener = mListener;
                mListener = null;
                listener.onFailure();
            }
        }
    };

    public FacebookAuth(Activity activity) {
        mActivity = activity;
        mUiHelper = new UiLifecycleHelper(activity, mStatusCallback);
    }

    public void login(AuthListener listener) {
        mListener = listener;
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            requestUser(session);
        } else {
            Session.openActiveSession(mActivity, true, mStatusCallback);
        }
    }

    /**
     * The listener is taken out of mListener first, so later session callbacks do not answer again.
     */
    private void requestUser(Session session) {
        final AuthListener listener = mListener;
        mListener = null;
        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user == null) {
                    listener.onFailure();
                    return;
                }
                listener.onSuccess("https://www.facebook.com/" + user.getId(),
                        "fb" + user.getId() + "@tvportal.example", user.getName());
            }
        }).executeAsync();
    }

    /**
     * These lifecycle methods forward to UiLifecycleHelper. The host activity must call each one from
     * its matching callback.
     */
    public void onCreate(Bundle savedInstanceState) {
        mUiHelper.onCreate(savedInstanceState);
    }

    public void onResume() {
        mUiHelper.onResume();
    }

    public void onPause() {
        mUiHelper.onPause();
    }

    public void onStop() {
        mUiHelper.onStop();
    }

    public void onDestroy() {
        mUiHelper.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        mUiHelper.onSaveInstanceState(outState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mUiHelper.onActivityResult(requestCode, resultCode, data, null);
    }
}
