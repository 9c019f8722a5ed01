/*
 * Shows a login dialog over an otherwise bare activity and keeps the resulting login state in the
 * default shared preferences. The dialog can post the email and password to a link from
 * LinkManager on a background task, storing the value of the session cookie when the JSON reply
 * has a user_id. It can also hand off to the VK, Facebook or Twitter helpers that the activity
 * creates in onCreate, storing the identity URL, email and name on success. A successful login
 * ends in onBackPressed, which finishes the activity with RESULT_OK. Static helpers then read
 * those preferences to report authentication, fetch user info, sign a request to the configured
 * daemon and log out.
 */
package ru.vellanix.apps.secondScreen.Auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.elbenia.videomore.LinkManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.NetConfig;
import ru.vellanix.apps.secondScreen.Network;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.util.Utils;

public class Auth extends Activity {

    /**
     * Frameless dialog that holds the login form. The social buttons cast getActivity() to Auth to
     * reach its helpers, so they need the dialog to be hosted by an Auth.
     */
    public static class AuthDialog extends DialogFragment {
        /**
         * Bound in onCreateView; the login click reads both fields and trims them.
         */
        EditText mEmail;
        EditText mPassword;
        /**
         * Created on the first login click and reused after that; onPostExecute dismisses it when
         * the request returns.
         */
        ProgressDialog mProgress;

        /**
         * Cancelling the dialog, for example with the back key, also finishes the host, so the
         * empty activity behind it is not left on screen.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            getActivity().onBackPressed();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Touches outside the dialog do not close it, so only the close button, cancel or a
            // login can end the screen.
            getDialog().setCanceledOnTouchOutside(false);
            Activity a = getActivity();
            // Fades in the bg view each time the dialog starts; the view is looked up on the host
            // activity, not on the dialog's own layout.
            a.findViewById(R.id.bg).startAnimation(AnimationUtils.loadAnimation(a, R.anim.fade_in));
        }

        /**
         * Dismisses the dialog first, then finishes the host through Auth.onBackPressed, which
         * reports RESULT_OK.
         */
        private void setOnCloseBtnClickListener(View v) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getActivity().onBackPressed();
                }
            });
        }

        private void setOnLoginBtnClickListener(View v) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog cannot be cancelled, so the user waits until
                    // onPostExecute dismisses it.
                    if (mProgress == null) {
                        mProgress = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
                        mProgress.setMessage(getString(R.string.please_wait));
                        mProgress.setCancelable(false);
                    }
                    mProgress.show();
                    String email = mEmail.getText().toString().trim();
                    String password = mPassword.getText().toString().trim();
                    // LinkManager puts the credentials into the URL, and AuthExecutor posts to
                    // that URL without cookies.
                    String loginUrl = LinkManager.generateAuthLink(getActivity(), email, password);
                    // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks
                    // instead of queueing behind them on the serial executor.
                    new AuthExecutor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginUrl);
                }
            });
        }
        /**
         * A single listener shared by the three social buttons, created on first use; it picks the
         * provider from the id of the clicked view.
         */
        private View.OnClickListener mOnSocialAuthClickListener;
        private void setOnSocialAuthClickListener(View v) {
            if(mOnSocialAuthClickListener == null) {
                mOnSocialAuthClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any id other than the three social ones falls through and does nothing.
                        int id = v.getId();
                        if(id==R.id.vkontakte_auth) {
                            authWithVk();
                            return;
                        }
                        if(id==R.id.facebook_auth) {
                            authWithFb();
                            return;
                        }
                        if(id==R.id.twitter_auth) {
                            authWithTw();
                        }
                    }
                };
            }
            v.setOnClickListener(mOnSocialAuthClickListener);
        }

        /**
         * Checks for a null activity because async callbacks can arrive after the fragment has
         * detached, and then no toast is shown.
         */
        final void toastError() {
            Activity a = getActivity();
            if(a!=null) {
                Toast.makeText(a, "Ошибка авторизации", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Starts the VK login through the host's helper. On success the profile values go to
         * preferences and the host finishes; on failure only a toast is shown and the dialog stays
         * open.
         */
        final void authWithVk() {
            Auth a = (Auth) getActivity();
            a.getVK().login(new AuthListener() {
                @Override
                public void onSuccess(String identityUrl, String email, String name) {
                    saveSocialData(getActivity(), identityUrl, email, name);
                    onBackPressed(getActivity());
                }

                @Override
                public void onFailure() {
                    toastError();
                }
            });
        }

        /**
         * Same flow as authWithVk, through the Facebook helper.
         */
        final void authWithFb() {
            Auth a = (Auth) getActivity();
            a.getFB().login(new AuthListener() {
                @Override
                public void onSuccess(String identityUrl, String email, String name) {
                    saveSocialData(getActivity(), identityUrl, email, name);
                    onBackPressed(getActivity());
                }

                @Override
                public void onFailure() {
                    toastError();
                }
            });
        }

        /**
         * Same flow as authWithVk, through the Twitter helper.
         */
        final void authWithTw() {
            Auth a = (Auth) getActivity();
            a.getTW().login(new AuthListener() {
                @Override
                public void onSuccess(String identityUrl, String email, String name) {
                    saveSocialData(getActivity(), identityUrl, email, name);
                    onBackPressed(getActivity());
                }

                @Override
                public void onFailure() {
                    toastError();
                }
            });
        }

        /**
         * Does nothing when the fragment has already lost its activity, so late social callbacks
         * have nothing to finish.
         */
        final void onBackPressed(Activity auth) {
            if(auth!=null) {
                auth.onBackPressed();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Binds the buttons and fields here, so mEmail and mPassword are set before any click
            // can read them.
            View v = inflater.inflate(R.layout.auth, container, false);
            setOnCloseBtnClickListener(v.findViewById(R.id.close_btn));
            setOnSocialAuthClickListener(v.findViewById(R.id.vkontakte_auth));
            setOnSocialAuthClickListener(v.findViewById(R.id.facebook_auth));
            setOnSocialAuthClickListener(v.findViewById(R.id.twitter_auth));
            mEmail = (EditText) v.findViewById(R.id.email);
            mPassword = (EditText) v.findViewById(R.id.password);
            setOnLoginBtnClickListener(v.findViewById(R.id.login_btn));
            return v;
        }

        /**
         * Sends the login POST off the main thread, then parses the reply on the main thread and,
         * on success, stores the session cookie taken from Network.getCookies().
         */
        class AuthExecutor extends AsyncTask<String, Void, HttpResponse> {
            @Override
            protected HttpResponse doInBackground(String... params) {
                HttpResponse response = null;
                String param = params[0];

                try {
                    // params[0] is the URL built by the login click handler, and no cookies are
                    // sent.
                    response = Network.executePostRequest(param, null);
                } catch (IOException e) {
                    // a failed request is reported as a null response
                }
                return response;
            }

            @Override
            protected void onPostExecute(HttpResponse result) {
                // Hides the spinner before any outcome is checked, so every path below, including
                // errors, leaves the form usable.
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                try {
                    if (result == null) {
                        toastError();
                        return;
                    }

                    // Reads the whole body as text; an empty body counts as a failed login.
                    String data = Network.inputStreamToString(result.getEntity().getContent());
                    if (TextUtils.isEmpty(data)) {
                        toastError();
                        return;
                    }
                    JSONObject obj = new JSONObject(data);
                    // Only a reply with a user_id key counts as a login; any other JSON object,
                    // such as an error message, shows the toast.
                    if (obj.has(VIDEOMORE_USER_ID)) {
                        List<Cookie> cookies = Network.getCookies();
                        // Takes the first cookie whose domain equals VIDEOMORE_DOMAIN and whose
                        // name equals VIDEOMORE_SESSION, both ignoring case. A cookie with the
                        // domain "videomore.ru", without the leading dot, does not match. If
                        // nothing matches, no session is saved but the dialog still closes.
                        for (Cookie c : cookies) {
                            if (!c.getDomain().equalsIgnoreCase(VIDEOMORE_DOMAIN))
                                continue;
                            if (!c.getName().equalsIgnoreCase(VIDEOMORE_SESSION))
                                continue;
                            // Keeps only the cookie's value; getSessionCookie later rebuilds a
                            // cookie from it with the same name and domain.
                            saveUserSession(AuthDialog.this.getActivity(), c.getValue());
                            break;


                        }
                        // A dialog left by its activity (e.g. on rotation) has nothing to close.
                        if (AuthDialog.this.getActivity() != null) {
                            AuthDialog.this.dismiss();
                            AuthDialog.this.getActivity().onBackPressed();
                        }
                    } else {
                        toastError();
                    }
                } catch (IllegalStateException e) {
                    Log.e("AuthExecutor", "" + e);
                    toastError();
                } catch (IOException e) {
                    Log.e("AuthExecutor", "" + e);
                    toastError();
                } catch (JSONException e) {
                    Log.e("AuthExecutor", "" + e);
                    toastError();
                }
                super.onPostExecute(result);
            }
        }
    }

    private DialogFragment dialog;
    /**
     * Social login helpers. The dialog reaches them through the getters below, and the lifecycle
     * methods forward calls to them.
     */
    private VkontakteAuth vkontakteAuth;
    private FacebookAuth facebookAuth;
    private TwitterAuth twitterAuth;

    public VkontakteAuth getVK(){
        return vkontakteAuth;
    }
    public FacebookAuth getFB(){
        return facebookAuth;
    }
    public TwitterAuth getTW(){
        return twitterAuth;
    }

    @Override
    public void onBackPressed() {
        // Both successful logins and cancels come through here with RESULT_OK, so the result code
        // alone does not tell whether a login succeeded.
        setResult(RESULT_OK);
        finish();
        // Called after finish() so the screen closes with a fade-out and the screen below gets no
        // enter animation.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        dialog = new AuthDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AnimatedDialogTheme);
        // The fragment transaction commits later, so the helpers below exist before any dialog
        // button can be clicked.
        dialog.show(getFragmentManager(), "auth_dialog");
        vkontakteAuth = new VkontakteAuth(this);
        facebookAuth = new FacebookAuth(this);
        twitterAuth = new TwitterAuth(this);
        vkontakteAuth.onCreate(this);
        // The Facebook helper gets the saved state, which onSaveInstanceState fills; the VK helper
        // gets the activity instead.
        facebookAuth.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookAuth.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both the VK and the Facebook helper without a check of the request
        // code; the Twitter helper gets none.
        vkontakteAuth.onActivityResult(this ,requestCode, resultCode, data);
        facebookAuth.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        vkontakteAuth.onResume(this);
        facebookAuth.onResume();
    }

    @Override
    protected void onDestroy() {
        vkontakteAuth.onDestroy(this);
        facebookAuth.onDestroy();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        facebookAuth.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        facebookAuth.onStop();
        super.onStop();
    }

    /**
     * Cookie name, JSON success key and cookie domain that the login reply is matched against.
     */
    private static final String VIDEOMORE_SESSION = "_videomore_session";
    private static final String VIDEOMORE_USER_ID = "user_id";
    private static final String VIDEOMORE_DOMAIN = ".videomore.ru";
    /**
     * Keys in the default preferences. logout removes all five.
     */
    private static final String PREFS_SESSION_KEY = "MOLODEZHKA_SeSSion_prefs_key";
    private static final String PREFS_ID_KEY = "MOLODEZHKA_ID_prefs_key";
    private static final String PREFS_SOCIAL_NAME_KEY = "MOLODEZHKA_SOCiaL_naMe_prefs_key";
    private static final String PREFS_SOCIAL_EMAIL_KEY = "MOLODEZHKA_SOCiaL_EMAIL_prefs_key";
    private static final String PREFS_SOCIAL_URL_KEY = "MOLODEZHKA_SOCiaL_URL_prefs_key";

    /**
     * Rebuilds the session cookie from the stored value. Returns null when no session is stored,
     * and getUserInfo then falls back to the social values.
     */
    private static Cookie getSessionCookie(Context c) {
        BasicClientCookie cookie = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        if (prefs.contains(PREFS_SESSION_KEY)) {
            String s = prefs.getString(PREFS_SESSION_KEY, null);
            cookie = new BasicClientCookie(VIDEOMORE_SESSION, s);
            cookie.setDomain(VIDEOMORE_DOMAIN);
        }
        return cookie;
    }

    /**
     * Stores the three social values in one edit and ignores a null Context. apply() writes to
     * disk later, but reads in the same process see the new values at once.
     */
    static void saveSocialData(Context c, String identityUrl, String email, String name) {
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_SOCIAL_EMAIL_KEY, email);
            editor.putString(PREFS_SOCIAL_URL_KEY, identityUrl);
            editor.putString(PREFS_SOCIAL_NAME_KEY, name);
            editor.apply();
        }
    }

    /**
     * Stores only the cookie's value, under PREFS_SESSION_KEY.
     */
    private static void saveUserSession(Context c, String value) {
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_SESSION_KEY, value);
            editor.apply();
        }
    }

    /**
     * Caches the id from the last successful getUserInfo call, for getVideomoreUserId.
     */
    private static void saveUserId(Context c, String value) {
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_ID_KEY, value);
            editor.apply();
        }
    }

    public static boolean isAuthenticated(Context c) {
        if (c == null) {
            return false;
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            // && binds tighter than ||, so a stored session alone is enough, and otherwise all
            // three social keys must be present. An email and a name without a URL give false.
            // Only presence is tested, so empty strings still count.
            return prefs.contains(PREFS_SESSION_KEY) ||
                prefs.contains(PREFS_SOCIAL_EMAIL_KEY) && prefs.contains(PREFS_SOCIAL_NAME_KEY) && prefs.contains(PREFS_SOCIAL_URL_KEY);
        }
    }

    /**
     * Returns null until getUserInfo has succeeded once, and again after logout.
     */
    public static String getVideomoreUserId(Context c) {
        String s = null;
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            s = prefs.getString(PREFS_ID_KEY, null);
        }
        return s;
    }


    /**
     * Posts to the user-info link and sends only the session cookie. A null cookie, a null
     * response or a null entity gives null, and IO or JSON failures are logged and also give null.
     */
    private static VideomoreUser  getUserInfoWithSession(Cookie cookie, Context c) {
        VideomoreUser user = null;
        final String url = LinkManager.generateUserInfoLink(c);
        try {
            if (cookie != null) {
                List<Cookie> cookies = new ArrayList<Cookie>();
                cookies.add(cookie);
                HttpResponse response = Network.executePostRequest(url, cookies);
                if (response != null) {
                    HttpEntity e = response.getEntity();
                    if (e != null) {
                        String json = Network.inputStreamToString(e.getContent());
                        JSONObject obj = new JSONObject(json);
                        user = VideomoreUser.fromJSONObject(obj);
                    }
                }
            }
        } catch (IOException e) {
            Log.w("Auth.getUserInfoWithSession", "" + e);
        } catch (JSONException e) {
            Log.w("Auth.getUserInfoWithSession", "" + e);
        }

        return user;
    }

    /**
     * Sends the stored social values through a GET to a link built by LinkManager; a null reply or
     * JSON that cannot be parsed gives null.
     */
    private static VideomoreUser getUserInfoWithSocialNetwork(Context c, String email, String identityUrl, String name) {
        VideomoreUser u = null;
        TreeMap<String, String> paramsMap = new TreeMap<String, String>();
        paramsMap.put("authorization", "true");
        paramsMap.put("email", email);
        paramsMap.put("identity_url", identityUrl);
        paramsMap.put("name", name);
        final String url = LinkManager.generateSocialAuthLink(MolodezhkaApplication.context, name, identityUrl, email);
        String response = Network.getStringFromGetRequest(url);
        if (response != null) {
            try {
                JSONObject obj = new JSONObject(response);
                u = VideomoreUser.fromJSONObject(obj);
            } catch (JSONException e) {
                Log.w("Auth.getUserInfoWithSocialNetwork", "" + e);
            }
        }
        return u;
    }

    /**
     * Tries the stored session cookie first. Only without it does it use the social values, and
     * then only when at least one of name, email or URL is non-empty; a stored email alone still
     * starts the social request, with null for the other two. The network calls return their
     * response directly, so call this off the main thread.
     */
    public static VideomoreUser getUserInfo(Context c) {
        VideomoreUser user = null;
        Cookie cookie = getSessionCookie(c);
        if (cookie == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            String name = prefs.getString(PREFS_SOCIAL_NAME_KEY, null);
            String email = prefs.getString(PREFS_SOCIAL_EMAIL_KEY, null);
            String url = prefs.getString(PREFS_SOCIAL_URL_KEY, null);
            if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(email) || !TextUtils.isEmpty(url)) {
                user = getUserInfoWithSocialNetwork(c, email, url, name);
            }

        } else {
            user = getUserInfoWithSession(cookie, c);
        }
        if (user != null) {
            // A non-null user has its id cached, so getVideomoreUserId can answer without the
            // network.
            saveUserId(c, user.getId());
        }
        return user;

    }

    private static final String SS_AUTH_METHOD_ADDRESS = "auth";
    /**
     * Builds a signed GET to the auth method at getDemonUrl()/auth. An empty reply or one that
     * cannot be parsed returns null.
     */
    public static JSONObject authenticate(String userId, String udid) {
        // A TreeMap keeps the parameters in key order, so udid comes before user_id when the URL
        // is signed.
        TreeMap<String, String> paramsMap = new TreeMap<String, String>();
        paramsMap.put("udid", udid);
        paramsMap.put("user_id", userId);
        final String url = NetConfig.INSTANCE.getDemonUrl() + "/" + SS_AUTH_METHOD_ADDRESS;
        String signedUrl = Utils.getSignedRequestUrlForVideomore( url, paramsMap, "VIDEOMORE_SECRET_PLACEHOLDER");
        JSONObject obj = null;
        String authResultString = Network.getStringFromGetRequest(signedUrl);
        if (!TextUtils.isEmpty(authResultString)) {
            try {
                obj = new JSONObject(authResultString);
            } catch (JSONException e) {
                // an unparsable response yields null
            }
        }
        return obj;
    }

    /**
     * Removes all five keys in one edit, so isAuthenticated becomes false and getVideomoreUserId
     * returns null.
     */
    public static void logout(Context c) {
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PREFS_SESSION_KEY);
            editor.remove(PREFS_ID_KEY);
            editor.remove(PREFS_SOCIAL_EMAIL_KEY);
            editor.remove(PREFS_SOCIAL_NAME_KEY);
            editor.remove(PREFS_SOCIAL_URL_KEY);
            editor.apply();
        }
    }
}
