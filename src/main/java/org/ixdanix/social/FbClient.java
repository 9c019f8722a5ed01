/*
 * Posts a link share to Facebook and reports the outcome to a Social.OnPostingResultListener. When
 * the native share dialog is available, post opens it and the result arrives later through
 * onActivityResult. Otherwise post opens a session and stores the item, and mStatusCallback shows
 * a web feed dialog once the session reports OPENED or OPENED_TOKEN_UPDATED. The host activity
 * must forward its lifecycle calls and onActivityResult here so that UiLifecycleHelper can track
 * the session and the pending dialog call. mListener and mShareItem are the state shared between
 * post and these callbacks.
 */
package org.ixdanix.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

public class FbClient {
    private static final String PERMISSION = "publish_stream";

    private Activity mActivity;
    private UiLifecycleHelper mUiHelper;
    private Social.OnPostingResultListener mListener;
    /**
     * Set once in the constructor and not checked again afterwards.
     */
    private boolean mHasFacebookClient;

    private static class ShareItem {
        public String title;
        public String mesage;
        public String url;
        public String photoUrl;
    }
    /**
     * Holds the item waiting for login on the web path. It is null when nothing is pending.
     */
    private ShareItem mShareItem = null;

    private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Reports the exception, cancellation as CANCELLED and anything else as ERROR, then
            // still goes on to the posting check below.
            if (exception != null) {
                if (exception instanceof FacebookOperationCanceledException) {
                    sendResult(Social.PostingResult.CANCELLED);
                } else {
                    sendResult(Social.PostingResult.ERROR);
                }
            }

            // Only the web path posts from here. On the native path, session state changes never
            // trigger a post.
            if (!mHasFacebookClient && mShareItem != null) {
                // logged in via browser? post it as soon as possible
                if (state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED)  {
                    postWithFeedDialog(mActivity, mShareItem, mListener);
                    // Cleared right after posting so that a later state change, such as another
                    // token update, does not show the dialog a second time.
                    mShareItem = null;
                }
            }
        }
    };

    public FbClient(Activity activity) {
        mUiHelper = new UiLifecycleHelper(activity, mStatusCallback);
        mActivity = activity;
        // Uses mActivity, so it must stay after the assignment above.
        mHasFacebookClient = FacebookDialog.canPresentShareDialog(mActivity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
    }

    public void onCreate(Bundle savedInstanceState) {
        mUiHelper.onCreate(savedInstanceState);
    }

    public void onPause() {
        mUiHelper.onPause();
    }

    public void onResume() {
        mUiHelper.onResume();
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

    /**
     * Native share dialog results come back through this method. A completed call with
     * getNativeDialogDidComplete false is reported as ERROR.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                if (mListener != null) {
                    Social.PostingResult result = (error instanceof FacebookOperationCanceledException)
                            ? Social.PostingResult.CANCELLED : Social.PostingResult.ERROR;
                    sendResult(result);
                }
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                if (mListener != null) {
                    boolean complete = FacebookDialog.getNativeDialogDidComplete(data);
                    if (!complete) {
                        sendResult(Social.PostingResult.ERROR);
                    } else {
                        sendResult(Social.PostingResult.OK);
                    }
                }
            }
        });
    }

    private void sendResult(Social.PostingResult result) {
        if (mListener != null) {
            mListener.onPostingResult(Social.SocialNetwork.FACEBOOK, result);
        }
    }

    /**
     * Does not notify the listener itself. trackPendingDialogCall lets the callback in
     * onActivityResult match the returned result to this call.
     */
    private static void postWithShareDialog(Activity activity, UiLifecycleHelper uiHelper, ShareItem item) {
        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
                .setName(item.title)
                .setDescription(item.mesage)
                .setLink(item.url)
                .setPicture(item.photoUrl)
                .build();
        uiHelper.trackPendingDialogCall(shareDialog.present());
    }

    /**
     * Static, so it takes the listener as a parameter. It builds the dialog on
     * Session.getActiveSession(), so it is meant to run after the session has opened.
     */
    private static void postWithFeedDialog(Context context, ShareItem item, final Social.OnPostingResultListener listener) {
        Bundle params = new Bundle();
        params.putString("name", item.title);
        params.putString("description", item.mesage);
        params.putString("link", item.url);
        params.putString("picture", item.photoUrl);

        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(context,
                Session.getActiveSession(),
                params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        if (error == null) {
                            if (listener != null) {
                                listener.onPostingResult(Social.SocialNetwork.FACEBOOK, Social.PostingResult.OK);
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            if (listener != null) {
                                listener.onPostingResult(Social.SocialNetwork.FACEBOOK, Social.PostingResult.CANCELLED);
                            }

                        } else {
                            if (listener != null) {
                                listener.onPostingResult(Social.SocialNetwork.FACEBOOK, Social.PostingResult.ERROR);
                            }
                        }
                    }
                })
                .build();
        feedDialog.show();
    }

    /**
     * Stores the item first, because the status callback posts it. A session that is neither
     * opened nor closed is opened for publishing with PERMISSION. Otherwise openActiveSession is
     * called with the login UI allowed.
     */
    private void loginAndPost(ShareItem item) {
        mShareItem = item;
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForPublish(new Session.OpenRequest(mActivity)
                    .setCallback(mStatusCallback)
                    .setPermissions(PERMISSION));
        } else {
            Session.openActiveSession(mActivity, true, mStatusCallback);
        }
    }

    /**
     * Each call replaces mListener, so any result still pending from an earlier post is reported
     * to the newest listener.
     */
    public void post(String title, String postingMessage, String appUrl, String imageUrl, Social.OnPostingResultListener listener) {
        mListener = listener;
        ShareItem item = new ShareItem();
        item.title = title;
        item.mesage = postingMessage;
        item.url = appUrl;
        item.photoUrl = imageUrl;

        if (mHasFacebookClient) {
            postWithShareDialog(mActivity, mUiHelper, item);
        } else {
            loginAndPost(item);
        }
    }
}
