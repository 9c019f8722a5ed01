/*
 * Wraps the Facebook and VK clients and a static Twitter call behind one API for a single
 * activity. The host must forward its lifecycle callbacks and activity results so that both
 * clients can keep their login state. All three networks report to the one listener set by
 * setOnPostingResultListener.
 */
package ru.vellanix.apps.secondScreen.Social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import org.ixdanix.social.FbClient;
import org.ixdanix.social.Social;
import org.ixdanix.social.Twitterok;
import org.ixdanix.social.VkClient;

public class SocialEngine{

    private FbClient mFbClient;
    private VkClient mVkClient;
    private Social.OnPostingResultListener mListener;

    /**
     * Weak so that the engine does not keep the activity alive; get() returns null once the
     * activity has been collected.
     */
    WeakReference<Activity> mActivity;

    public SocialEngine(Activity boundActivity){
        mFbClient = new FbClient(boundActivity);
        mVkClient = new VkClient(boundActivity);
        mActivity = new WeakReference<Activity>(boundActivity);
    }

    public void onCreate(Bundle savedState){
        mFbClient.onCreate(savedState);
        // The VK client takes the activity on each call, while the Facebook client got it in the
        // constructor.
        mVkClient.onCreate(mActivity.get());
    }

    /**
     * Only the Facebook client has pause, stop and save-state hooks.
     */
    public void onPause(){
        mFbClient.onPause();
    }

    public void onResume(){
        mFbClient.onResume();
        mVkClient.onResume(mActivity.get());
    }

    public void onStop(){
        mFbClient.onStop();
    }

    public void onDestroy(){
        mFbClient.onDestroy();
        mVkClient.onDestroy(mActivity.get());
    }

    public void onSaveInstanceState(Bundle outState){
        mFbClient.onSaveInstanceState(outState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        mFbClient.onActivityResult(requestCode, resultCode, data);
        mVkClient.onActivityResult(mActivity.get(), requestCode, resultCode, data);
    }

    public void shareToFacebook(String caption, String message, String imgUrl, String link){
        // mListener is read at post time, so the listener must be set before any share call.
        mFbClient.post(caption, message, link, imgUrl, mListener);
    }

    public void shareToTwitter(String message, String imgUrl){
        Twitterok.postMessage(mActivity.get(), message, imgUrl, mListener);
    }

    public void shareToVkontakte(String message, String imgUrl, String link){
        mVkClient.post(message, link, imgUrl, mListener);
    }

    public void setOnPostingResultListener(Social.OnPostingResultListener listener){
        mListener = listener;
    }

}
