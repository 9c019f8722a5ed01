/*
 * Signs a user in through the VK SDK and reports the profile to an AuthListener. The constructor
 * registers mSdkListener with VKSdk.initialize and builds a progress dialog. login shows the
 * dialog, then either uses the session's current token or starts authorization with the wall and
 * photos scopes. The three token callbacks send the token to accept, which hides the dialog and
 * requests the user's profile; captcha and denial events hide the dialog and report failure. The
 * four lifecycle methods only forward the host activity's calls to VKUIHelper.
 */
package ru.vellanix.apps.secondScreen.Auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Window;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import org.json.JSONObject;

import sts.molodezhka.R;

public class VkontakteAuth {
    /**
     * Requested on each authorize call, from login and from onTokenExpired.
     */
    private static final String[] SCOPE = new String[] {
            "wall",
            "photos",
    };
    private final ProgressDialog mProgress;
    /**
     * Set by login; the SDK callbacks check it for null because they can fire before login sets a
     * listener.
     */
    private AuthListener mListener;

    private final VKSdkListener mSdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            hideProgress();
            // The captcha dialog is shown and failure is reported at once, so this login attempt
            // ends here.
            new VKCaptchaDialog(captchaError).show();
            if (mListener != null)
                mListener.onFailure();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            // Re-authorizes with the same scope; the progress dialog and listener are left as they
            // are.
            VKSdk.authorize(SCOPE, true, false);
        }

        @Override
        public void onAccessDenied(final VKError authorizationError) {
            // The dialog is closed and the listener is told of the failure.
            hideProgress();
            if (mListener != null)
                mListener.onFailure();
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            accept(newToken);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            accept(token);
        }

        @Override
        public void onRenewAccessToken(VKAccessToken token) {
            accept(token);
        }
    };

    public VkontakteAuth(Activity activity) {
        // Each instance passes its own mSdkListener to the SDK, with the app id from string
        // resources.
        VKSdk.initialize(mSdkListener, activity.getString(R.string.vk_app_id));
        mProgress = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
        mProgress.setCancelable(false);
        Resources res = activity.getResources();
        CharSequence pleaseWait = res.getString(R.string.please_wait);
        mProgress.setMessage(pleaseWait);
        mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * The dialog is hidden before the profile request, so nothing shows while it loads; with no
     * listener no request is made. The listener is copied to a final local, so a later login that
     * replaces mListener does not redirect this request's result.
     */
    private void accept(final VKAccessToken token) {
        hideProgress();
        if (mListener != null) {
            final AuthListener listener = mListener;
            // Asks users.get for the profile of the token's user id.
            VKRequest req = VKApi.users().get(VKParameters.from("user_id", token.userId));
            req.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    listener.onFailure();
                }

                @Override
                public void attemptFailed(VKRequest request, int attemptNumber, int totalAttemptsNumber) {
                    super.attemptFailed(request, attemptNumber, totalAttemptsNumber);
                }

                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        // Expects a "response" array and takes its first element; a missing array
                        // or element throws and is reported as failure.
                        JSONObject obj = response.json.getJSONArray("response").getJSONObject(0);
                        String name = "";
                        String email = "";
                        String url = null;
                        // The name is built as last then first; "Doe" and "Jane" give "Doe Jane",
                        // and with only a first name no leading space is added because the space
                        // needs a non-empty name.
                        if (obj.has("last_name"))
                            name += obj.getString("last_name");
                        if (obj.has("first_name")) {
                            if (!name.isEmpty())
                                name += " ";
                            name += obj.getString("first_name");
                        }
                        if (obj.has("id")) {
                            int id = obj.getInt("id");
                            url = "https://vk.com/id" + id;
                            email = "vk" + id + "@tvportal.example";
                        }
                        listener.onSuccess(url,email, name);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onFailure();
                    }
                }
            });
        }
    }

    private void hideProgress() {
        if (mProgress.isShowing())
            mProgress.dismiss();
    }

    /**
     * The dialog is shown first and hidden later by accept or the failure callbacks; wakeUpSession
     * is called before isLoggedIn so that a stored session is considered.
     */
    public void login(AuthListener listener) {
        mProgress.show();
        mListener = listener;
        VKSdk.wakeUpSession();
        if (VKSdk.isLoggedIn()) {
            VKAccessToken token = VKSdk.getAccessToken();
            accept(token);
        } else {
            VKSdk.authorize(SCOPE, true, false);
        }
    }

    public void onCreate(Activity activity) {
        VKUIHelper.onCreate(activity);
    }

    public void onResume(Activity activity) {
        VKUIHelper.onResume(activity);
    }

    public void onDestroy(Activity activity) {
        VKUIHelper.onDestroy(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        VKUIHelper.onActivityResult(activity, requestCode, resultCode, data);
    }
}
