/*
 * Runs a two-stage Twitter OAuth 1.0a sign-in on background tasks and reports the result to an
 * AuthListener on the UI thread. login reads the consumer key and secret from string resources and
 * starts TwitterExecutor. TwitterExecutor first tries any access token saved in default
 * SharedPreferences by fetching the account's user; if that works it reports success at once,
 * otherwise it gets a request token and an authorize URL. For the second case, onPostExecute opens
 * a TwitterDialog for the web step, and on its OK result an AuthTask exchanges the oauth_verifier
 * for an access token, checks it the same way, saves it and reports success. The consumer and
 * provider from the first stage are handed to AuthTask because the consumer holds the request
 * token the exchange needs.
 */
package ru.vellanix.apps.secondScreen.Auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Window;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.ixdanix.social.TwitterDialog;
import org.ixdanix.social.Twitterok;

import sts.molodezhka.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterAuth {
    public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
    public static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
    public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    public static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-twitter-lonelydiner";
    public static final String OAUTH_CALLBACK_HOST = "callback";
    /**
     * Built as scheme + "://" + host and sent with the request-token call; the URL the web dialog
     * hands back is parsed for its oauth_verifier query parameter.
     */
    public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://"
            + OAUTH_CALLBACK_HOST;
    private AuthListener mListener;
    private Activity mActivity;



    public TwitterAuth(Activity context) {
        mActivity = context;
    }

    /**
     * Each call starts a new executor, whose doInBackground reads key, secret and listener back by
     * index and cast, so the argument order here must match.
     */
    public void login(AuthListener authListener) {
        mListener = authListener;
        String consumerKey = mActivity.getString(R.string.twitter_consumer_key);
        String consumerSecret = mActivity.getString(R.string.twitter_consumer_secret);
        new TwitterExecutor(mActivity).execute(consumerKey,consumerSecret, mListener);
    }

    /**
     * ERROR means a failed call, AUTHORIZED means the saved token worked and onSuccess is already
     * posted, and UNAUTHORIZED means a request token was obtained and the web step is still
     * needed.
     */
    enum Status {
        ERROR , AUTHORIZED,UNAUTHORIZED
    }

    static class TwitterExecutor extends AsyncTask<Object,Void, Status> {

        /**
         * Authorize URL from retrieveRequestToken; onPostExecute opens it in the dialog in the
         * UNAUTHORIZED case.
         */
        private String mUrl;
        Activity mActivity;
        /**
         * Consumer and provider are created only when no saved token works; otherwise they stay
         * null.
         */
        CommonsHttpOAuthConsumer mConsumer;
        CommonsHttpOAuthProvider mProvider;
        /**
         * Shown in onPreExecute, passed on to TwitterDialog, and dismissed on each outcome once it
         * is still showing.
         */
        ProgressDialog mProgress;

        AuthListener mListener;
        public TwitterExecutor(Activity activity) {
            super();
            mActivity = activity;

            mProgress = new ProgressDialog(mActivity , ProgressDialog.THEME_HOLO_LIGHT);

            mProgress.setCancelable(false);
            CharSequence pleaseWait = activity.getResources().getString(R.string.please_wait);
            mProgress.setMessage(pleaseWait);
            // The window feature is set before the dialog is first shown, as Android requires it
            // before the content is created.
            mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress.show();
        }

        @Override
        protected TwitterAuth.Status doInBackground(Object... params) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(mActivity);
            // Both keys are the Twitterok class name plus a suffix, the same keys AuthTask writes
            // after a verified exchange; an empty string is read when nothing is stored.
            String token = prefs.getString(Twitterok.class.getName() + "oauth_token", "");
            String secret = prefs.getString(Twitterok.class.getName()
                    + "oauth_token_secret", "");

            String consumerKey = (String)params[0];
            String consumerSecret = (String)params[1];

            mListener = (AuthListener)params[2];

            // A network call on the worker thread; null means the stored token could not fetch the
            // user.
            final User user = isAuthenticated(token, secret, consumerKey, consumerSecret);

            TwitterAuth.Status status;

            if (user == null) {
                mConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
                mProvider = new CommonsHttpOAuthProvider(REQUEST_URL, ACCESS_URL,
                        AUTHORIZE_URL);
                try {
                    // Marks the service as OAuth 1.0a, which the verifier-based exchange in
                    // AuthTask relies on.
                    mProvider.setOAuth10a(true);
                    // Stores the request token in mConsumer and returns the authorize URL.
                    mUrl = mProvider.retrieveRequestToken(mConsumer, OAUTH_CALLBACK_URL);
                    status = (mUrl == null) ? TwitterAuth.Status.ERROR : TwitterAuth.Status.UNAUTHORIZED;

                } catch (Exception e) {
                    e.printStackTrace();
                    status = TwitterAuth.Status.ERROR;
                }
            } else {
                try {
                    if (mListener != null) {
                        // onSuccess is posted to the UI thread because this runs on a worker; for
                        // user id 42 the address argument is "tw42" followed by the fixed domain.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onSuccess("https://twitter.com/" + user.getScreenName(),
                                        "tw" + user.getId() + "@tvportal.example", user.getName());
                            }
                        });
                    }
                    status = TwitterAuth.Status.AUTHORIZED;
                } catch (Exception e) {
                    e.printStackTrace();
                    status = TwitterAuth.Status.ERROR;
                }
            }
            return status;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(TwitterAuth.Status result) {
            switch (result) {
                case ERROR:
                    if(mProgress.isShowing())
                        mProgress.dismiss();
                    mListener.onFailure();
                    break;
                case AUTHORIZED:
                    // For AUTHORIZED, onSuccess was already posted from doInBackground, so only the
                    // dialog is closed here.
                    if(mProgress.isShowing())
                        mProgress.dismiss();
                    break;
                case UNAUTHORIZED:
                    // Handles the web dialog's result; the executor's progress dialog is closed
                    // before either branch.
                    TwitterDialog.OnWebAuthListener listener = new TwitterDialog.OnWebAuthListener() {
                        @Override
                        public void onWebAuth(TwitterDialog.Status status, String callbackUrl) {
                            if(mProgress.isShowing())
                                mProgress.dismiss();

                            switch (status) {
                                case ERROR:
                                    mListener.onFailure();
                                    break;
                                case OK:
                                    Uri uri = Uri.parse(callbackUrl);
                                    AuthTask task = new AuthTask(mActivity);


                                    // executeOnExecutor exists only from Honeycomb, and the thread
                                    // pool keeps the exchange from queuing behind other tasks on
                                    // the default serial executor; older versions fall back to
                                    // execute. AuthTask expects the arguments as Uri, consumer,
                                    // provider, listener.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR ,uri, mConsumer,mProvider, mListener);
                                    else
                                        task.execute(uri, mConsumer,mProvider, mListener);
                            }
                        }
                    };
                    TwitterDialog dialog = new TwitterDialog(mActivity, listener, mUrl,mProgress);
                    dialog.show();
                default:
                    break;

            }
        }



    }
    /**
     * Second stage: turns the verifier from the callback URL into an access token, checks it,
     * saves it and reports the result.
     */
    static class AuthTask extends AsyncTask<Object, Void, Boolean>
    {
        private Context mContext;
        private AuthListener mListener;
        private ProgressDialog mProgress;
        public AuthTask(Context context)
        {
            // The context must be an Activity, because doInBackground casts it to post onSuccess
            // to the UI thread.
            mContext = context;
            mProgress = new ProgressDialog(mContext , ProgressDialog.THEME_HOLO_LIGHT);
            mProgress.setCancelable(false);
            CharSequence pleaseWait = context.getResources().getString(R.string.please_wait);
            mProgress.setMessage(pleaseWait);
            mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress.show();
        }
        @Override
        protected Boolean doInBackground(Object ... params)
        {
            Uri uri = (Uri) params[0];
            CommonsHttpOAuthConsumer consumer = (CommonsHttpOAuthConsumer) params[1];
            CommonsHttpOAuthProvider provider = (CommonsHttpOAuthProvider) params[2];
            mListener  = (AuthListener)params[3];

            // Read from the callback URL's query; null when the parameter is absent.
            String oauth_verifier = uri.getQueryParameter("oauth_verifier");
            Boolean results = false;

            try
            {
                // Signpost sends the request token held in the consumer with the verifier and
                // stores the returned access token and secret back in the consumer.
                provider.retrieveAccessToken(consumer, oauth_verifier);
                // The new token is checked by fetching the user before anything is saved.
                final User user = isAuthenticated(consumer.getToken(), consumer.getTokenSecret(), consumer.getConsumerKey(), consumer.getConsumerSecret());

                if (user != null)
                {
                    if (mListener != null)
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onSuccess("https://twitter.com/" + user.getScreenName(),"tw" + user.getId() + "@tvportal.example", user.getName());
                            }
                        });
                    // Saved only after the check passes, so the next TwitterExecutor run can skip
                    // the web step; apply writes asynchronously.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putString(Twitterok.class.getName() + "oauth_token", consumer.getToken());
                    editor.putString(Twitterok.class.getName() + "oauth_token_secret", consumer.getTokenSecret());
                    editor.apply();

                    results = true;
                }
            }
            catch(Exception e)
            {

            }

            // True only when the user was fetched and no exception was thrown; any exception
            // leaves it false.
            return results;
        }
        @Override
        protected void onPostExecute(Boolean result)
        {

            if (mProgress.isShowing())
                mProgress.dismiss();
            // Success was already posted from the worker, so only failure is reported here.
            if (!result)
                if (mListener  != null)
                    mListener.onFailure();
        }
    }

    /**
     * Builds a fresh Twitter client each call, reads the screen name from account settings and
     * fetches that user: two API calls. Only TwitterException is caught and turned into null.
     */
    private static User isAuthenticated(String token, String secret,String consumerKey,String consumerSecret)
    {

        AccessToken atoken = new AccessToken(token, secret);
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(consumerKey, consumerSecret);
        twitter.setOAuthAccessToken(atoken);
        User user = null;

        try
        {
            user = twitter.showUser(twitter.getAccountSettings().getScreenName());
        }
        catch (TwitterException e)
        {
            user = null;
        }

        return user;
    }
}
