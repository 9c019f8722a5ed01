/*
 * Publishes a tweet, optionally with an image fetched from a URL, doing all network work in
 * background tasks. postMessage reads the consumer key and secret from resources and starts
 * TwitterExecutor, which checks the access token saved in default SharedPreferences. If that token
 * works, the tweet is sent at once. Otherwise a request token is fetched and TwitterDialog shows
 * the authorize page. When that dialog reports OK, AuthAndSendTask exchanges the callback's
 * oauth_verifier for an access token, posts, and saves the token for next time. Every path reports
 * a Social.PostingResult to the caller's listener.
 */
package org.ixdanix.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Window;

import java.io.IOException;
import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import sts.molodezhka.R;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class Twitterok {
	public static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-twitter-lonelydiner";
    public static final String OAUTH_CALLBACK_HOST = "callback";
    /**
     * The request token is fetched with this callback, so the callback URL that TwitterDialog
     * passes back carries the oauth_verifier query parameter that AuthAndSendTask reads.
     */
    public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME
            + "://" + OAUTH_CALLBACK_HOST;
    /**
     * Also used as the prefix of the two preference keys, so the saved token is stored under the
     * class's full name followed by "oauth_token" or "oauth_token_secret".
     */
    private final static String TAG = Twitterok.class.getName();
    
	public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
    public static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
    public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    
    /**
     * UNAUTHORIZED means the stored token failed but a request token and authorize URL were
     * obtained, so the user must sign in through TwitterDialog.
     */
    enum Status {
		ERROR, SENT, UNAUTHORIZED;
    }
    
    /**
     * Blocking network call, so it must run off the UI thread; all failures propagate to the
     * caller. When imageUrl is non-empty, the image is fetched with a plain GET and its response
     * stream is attached as the tweet's media.
     */
    private static void sendMessage(String message, String imageUrl, String token, String secret, String consumerKey, String consumerSecret) throws ClientProtocolException, IOException, TwitterException {
    	AccessToken atoken = new AccessToken(token, secret);
    	Twitter twitter = new TwitterFactory().getInstance();
    	twitter.setOAuthConsumer(consumerKey, consumerSecret);
    	twitter.setOAuthAccessToken(atoken);
    	StatusUpdate upd = new StatusUpdate(message);
		InputStream is = null;
		if(!TextUtils.isEmpty(imageUrl)) {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(imageUrl);
			final HttpResponse response;
			response = client.execute(request);
			is = response.getEntity().getContent();
			upd.setMedia("", is);
		}
		// The image stream is read during the upload, so it is closed only after updateStatus
		// returns or throws.
		try {
			twitter.updateStatus(upd);
		} finally {
			if(is != null)
				is.close();
		}
    }
    
    /**
     * Probes the credentials with a cheap account-settings call. Any TwitterException, whatever
     * its cause, gives false; on first use the stored token is empty, so this returns false.
     */
    private static boolean isAuthenticated(String token, String secret, String consumerKey, String consumerSecret) {
    	AccessToken atoken = new AccessToken(token, secret);
    	Twitter twitter = new TwitterFactory().getInstance();
    	twitter.setOAuthConsumer(consumerKey, consumerSecret);
    	twitter.setOAuthAccessToken(atoken);
    	boolean isauth = true;
    	try {
    		twitter.getAccountSettings();
    	}
    	catch(TwitterException e) {
    		isauth = false;
    	}
    	return isauth;
    }
    
    /**
     * Must be called on the UI thread, because it starts an AsyncTask and builds a ProgressDialog.
     * The five arguments are passed in a fixed order that doInBackground reads back by index.
     */
    public static void postMessage(Activity activity, String message, String imageUrl, final Social.OnPostingResultListener listener) {
    	Resources res = activity.getResources();
    	String consumerKey = res.getString(R.string.twitter_consumer_key);
    	String consumerSecret = res.getString(R.string.twitter_consumer_secret);
		new TwitterExecutor(activity).execute(
				consumerKey,
				consumerSecret,
				message,
				imageUrl,
				listener
				);
    	
    }
    
    /**
     * The consumer, provider and authorize URL are kept in fields between doInBackground and
     * onPostExecute, so the dialog callback can hand the same request-token state to
     * AuthAndSendTask.
     */
    static class TwitterExecutor extends AsyncTask<Object, Void, Status> {
    	Activity mActivity;
		CommonsHttpOAuthProvider mProvider;
		/**
		 * After retrieveRequestToken this instance holds the request token, so AuthAndSendTask
		 * must receive this same object to sign the access-token exchange.
		 */
		CommonsHttpOAuthConsumer mConsumer;
	    String mMessage;
	    ProgressDialog mProgress;
		Social.OnPostingResultListener mListener;
		String mImageUrl;
		private String mUrl;
    	
    	public TwitterExecutor(Activity activity) {
    		mActivity = activity;
    		mProgress = new ProgressDialog(mActivity, ProgressDialog.THEME_HOLO_LIGHT);
    		mProgress.setCancelable(false);
    		mProgress.setMessage(activity.getResources().getString(R.string.please_wait));
    		// The window feature has to be requested before the dialog is first shown in
    		// onPreExecute.
    		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	}
    	
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
			mProgress.show();
		}
	    
	    @Override
	    protected Twitterok.Status doInBackground(Object... params) {
	    	// Starts as ERROR, so a send that throws still returns ERROR without further handling.
	    	Twitterok.Status status = Twitterok.Status.ERROR;
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    	String token = prefs.getString(TAG + "oauth_token", "");
	    	String secret = prefs.getString(TAG + "oauth_token_secret", "");
	    	// Indices match the argument order in postMessage: key, secret, message, image URL,
	    	// listener.
	    	String consumerKey = (String)params[0];
	    	String consumerSecret = (String)params[1];
	    	mMessage = (String)params[2];
	    	mImageUrl = (String)params[3];
	    	mListener = (Social.OnPostingResultListener)params[4];
	    	if(isAuthenticated(token, secret, consumerKey, consumerSecret)) {
	    		try {
					sendMessage(mMessage, mImageUrl, token, secret, consumerKey, consumerSecret);
	    			status = Twitterok.Status.SENT;
				} catch (Exception e) {
				}
	    	}
	    	else {
	    		mConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
	    		mProvider = new CommonsHttpOAuthProvider(
				        REQUEST_URL,
				        ACCESS_URL,
				        AUTHORIZE_URL);
	    		try {
		    		mProvider.setOAuth10a(true); //enable OAuth Core 1.0a 
		    		// Returns the authorize URL that TwitterDialog loads.
		    		mUrl = mProvider.retrieveRequestToken(mConsumer, OAUTH_CALLBACK_URL);
		    		if(mUrl == null)
		    			return Twitterok.Status.ERROR; //can't get request token
	    		}
	    		catch(Exception e) {
	    			return Twitterok.Status.ERROR;
	    		}
	    		status = Twitterok.Status.UNAUTHORIZED;
	    	}
	    	return status;
	    }
	    @SuppressLint("NewApi")
	    @Override
	    protected void onPostExecute(Twitterok.Status result) {
	    	// ERROR and SENT close the progress dialog right away. UNAUTHORIZED leaves it showing
	    	// and passes it to TwitterDialog, and the listener closes it once the dialog reports.
	    	switch(result) {
	    	case ERROR:
	    		if(mProgress.isShowing()) {
					mProgress.dismiss();
				}
				sendResult(Social.PostingResult.ERROR);
				break;
	    	case SENT:
	    		if(mProgress.isShowing()) {
					mProgress.dismiss();
				}
				sendResult(Social.PostingResult.OK);
	    		break;
	    	case UNAUTHORIZED:
	    		TwitterDialog.OnWebAuthListener listener = new TwitterDialog.OnWebAuthListener() {
					
					@Override
					public void onWebAuth(TwitterDialog.Status status, String callbackUrl) {
						if(mProgress.isShowing()) {
							mProgress.dismiss();
						}
						switch(status) {
						case ERROR:
							sendResult(Social.PostingResult.ERROR);
							break;
						case OK:
							Uri uri = Uri.parse(callbackUrl);
							AuthAndSendTask task = new AuthAndSendTask(mActivity);
							// From API 11 a plain execute queues tasks on one serial executor, so
							// the thread pool is chosen explicitly there.
							if(Build.VERSION.SDK_INT >= 11)
								task.executeOnExecutor(
					    			AsyncTask.THREAD_POOL_EXECUTOR,
					    			uri, mConsumer, mProvider, mMessage, mImageUrl, mListener);
							else
								task.execute(
					    			uri, mConsumer, mProvider, mMessage, mImageUrl, mListener);
							break;
						case CANCELED:
							sendResult(Social.PostingResult.CANCELLED);
							break;
						}
					}
				};
	    		TwitterDialog dialog = new TwitterDialog(mActivity, listener, mUrl, mProgress);
	    		dialog.show();
	    		break;
	    	}
	    }
	    
	    /**
	     * mListener is filled in doInBackground, so it is null here only if the caller passed
	     * null.
	     */
	    final void sendResult(Social.PostingResult result) {
			if (mListener != null) {
				mListener.onPostingResult(Social.SocialNetwork.TWITTER, result);
			}
		}
    }
    
    /**
     * Runs after the user authorizes: it exchanges the verifier, checks the new credentials,
     * posts, and then stores the token. The six parameters must arrive in the order the dialog
     * callback passes them.
     */
    static class AuthAndSendTask extends AsyncTask<Object, Void, Boolean> {
    	
    	private Context mContext;
    	private Social.OnPostingResultListener mListener;
    	private ProgressDialog mProgress;
    	public AuthAndSendTask(Context context) {
    		mContext = context;
    		mProgress = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
    		mProgress.setCancelable(false);
    		mProgress.setMessage(context.getResources().getString(R.string.please_wait));
    		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	}
    	
		 @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	mProgress.show();
		 }
		@Override
		protected Boolean doInBackground(Object... params) {
			Uri uri = (Uri)params[0];
			CommonsHttpOAuthConsumer consumer = (CommonsHttpOAuthConsumer)params[1];
			CommonsHttpOAuthProvider provider = (CommonsHttpOAuthProvider)params[2];
	    	String message = (String)params[3];
	    	String imageUrl = (String)params[4];
	    	mListener = (Social.OnPostingResultListener)params[5];
			String oauth_verifier = uri.getQueryParameter("oauth_verifier");
		    try {
		    	provider.retrieveAccessToken(consumer, oauth_verifier);
		    	// After retrieveAccessToken the consumer's token and secret are the access pair,
		    	// so they are checked and used directly.
		    	if(isAuthenticated(consumer.getToken(), consumer.getTokenSecret(), consumer.getConsumerKey(), consumer.getConsumerSecret())) {
		    		sendMessage(message, imageUrl, consumer.getToken(), consumer.getTokenSecret(), consumer.getConsumerKey(), consumer.getConsumerSecret());
		    		// The token is saved only after sendMessage returns normally, so a failed send
		    		// leaves nothing stored and the next post goes through authorization again.
		    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		    		SharedPreferences.Editor editor = prefs.edit();
		    		editor.putString(TAG + "oauth_token", consumer.getToken());
		    		editor.putString(TAG + "oauth_token_secret", consumer.getTokenSecret());
		    		editor.apply();
		    	}
		    	else
		    		return false;
		    } catch (Exception e) {
		    	return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(mProgress.isShowing()) {
				mProgress.dismiss();
			}
			// A false result covers every failure: verifier exchange, credential check or send.
			sendResult(result ? Social.PostingResult.OK : Social.PostingResult.ERROR);
		}
		private void sendResult(Social.PostingResult result) {
			if (mListener != null) {
				mListener.onPostingResult(Social.SocialNetwork.TWITTER, result);
			}
		}
    }
}
