/*
 * Reports widget views, interactions and shares to a score server and hands any achievement it
 * returns to one registered listener. Each mark method starts a ScoreRequest on the shared thread
 * pool. The request builds its arguments, signs a GET to the config's demon URL and parses the
 * reply in the background, then delivers on the main thread in onPostExecute. Two id sets stop
 * views and interactions from being reported twice per widget. A failed request removes the widget
 * id from the set its arguments point to, so a later call can resend it. Shares skip both sets, so
 * every share call sends a request.
 */
package ru.vellanix.apps.secondScreen;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.Auth.Auth;
import ru.vellanix.apps.secondScreen.analytics.Analytics;
import ru.vellanix.apps.secondScreen.widgets.AchievementWidget;
import sts.molodezhka.util.Utils;

public enum Achievements {
    INSTANCE;

    public interface OnAchievementUnlockedListener {
        void onAchievementUnlocked(AchievementWidget achievement);
    }

    private class ScoreRequest extends AsyncTask<Void, Void, AchievementWidget> {
        private static final String TAG = "ScoreRequest";

        private static final String DEFAULT_ADDRESS = "score";
        private static final String SHARE_ADDRESS = "share_score";

        private String mUserId;
        private long mWidgetId;

        private boolean mError;
        private String mVariant;
        private Boolean mCatchFrame;
        private String mNetwork;

        private String mDeviceId;

        public ScoreRequest(long widgetId, String userId,
                     String variant, Boolean catchFrame, String network, Context context) {
            mWidgetId = widgetId;
            mUserId = userId;
            mVariant = variant;
            mDeviceId = Utils.getDeviceId(context);
            mCatchFrame = catchFrame;
            mNetwork = network;
        }

        @Override
        protected AchievementWidget doInBackground(Void... params) {
            // Assume failure until the reply proves otherwise: a null response, bad JSON or a
            // reply without an "achievement" object all leave this true.
            mError = true;

            AchievementWidget result = null;
            // A TreeMap gives the signer the arguments in key order. Optional values that are
            // absent are left out rather than sent empty.
            final TreeMap<String, String> arguments = new TreeMap<String, String>();

            arguments.put("udid", mDeviceId);
            if (!TextUtils.isEmpty(mVariant)) {
                arguments.put("variant", mVariant);
            }
            if (mUserId != null) {
                arguments.put("user_id", mUserId);
            }
            if (mCatchFrame != null) {
                arguments.put("catch_frame", mCatchFrame.toString());
            }
            // A share tags the widget id with the network, so widget 42 shared to "net" sends
            // w_id=42_net to share_score, while views and interactions send a plain 42 to score.
            if (mNetwork != null) {
                arguments.put("w_id", String.valueOf(mWidgetId) + "_" + mNetwork);
            }
            else {
                arguments.put("w_id", String.valueOf(mWidgetId));
            }
            String url;
            final String baseUrl = NetConfig.INSTANCE.getDemonUrl();

            if (mNetwork != null) {
                url = Utils
                        .getSignedRequestUrlForVideomore(baseUrl + "/" + SHARE_ADDRESS, arguments, Consts.MOLODEZHKA_SECRET);
            }
            else {
                url = Utils
                        .getSignedRequestUrlForVideomore(baseUrl + "/" + DEFAULT_ADDRESS, arguments, Consts.MOLODEZHKA_SECRET);
            }

            final String resp = Network.getStringFromGetRequest(url);
            if (resp != null) {
                try {
                    final JSONObject jObj = new JSONObject(resp);

                    if (jObj.has("achievement")) {
                        final JSONObject achJObj = jObj.getJSONObject("achievement");
                        // The reply counts as a success once "achievement" exists, but the
                        // listener is only told when that object also carries a type.
                        mError = false;
                        if (achJObj.has("type")) {
                            result = new AchievementWidget(achJObj);
                        }
                    }
                } catch (final JSONException e) {
                    Log.w(ScoreRequest.TAG, e.getMessage() == null ? "error" : e.getMessage());
                }
            }

            return result;
        }
        @Override
        protected void onPostExecute(AchievementWidget result) {
            // This runs on the main thread, so the listener is called there, and a null result
            // never reaches it.
            if (result != null && mListener != null) {
                mListener.onAchievementUnlocked(result);
            }
            // A share is kept in neither set; an interaction has a variant or a caught frame.
            if (mError && mNetwork == null) {
                if (!TextUtils.isEmpty(mVariant) || mCatchFrame != null) {
                    mInterWidgets.remove(mWidgetId);
                }
                else {
                    mShownWidgets.remove(mWidgetId);
                }
            }
        }
    }

    /**
     * Only one listener is held: setting a new one replaces the old, and null stops delivery.
     */
    private OnAchievementUnlockedListener mListener;
    private final HashSet<Long> mShownWidgets = new HashSet<Long>();
    private final HashSet<Long> mInterWidgets = new HashSet<Long>();

    public void setOnAchievementUnlockedListener(OnAchievementUnlockedListener listener) {
        mListener = listener;
    }

    public void markWidgetAsShown(long widgetId, Context context) {
        // The id is added before the request starts, so repeated calls while one is in flight send
        // nothing; it leaves the set only if that request fails.
        if (!mShownWidgets.contains(widgetId)) {
            mShownWidgets.add(widgetId);
            new ScoreRequest(widgetId, Auth.getVideomoreUserId(context), null, null, null, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void markAsInteracted(long widgetId, String type, String variant, Context context) {
        if (!mInterWidgets.contains(widgetId)) {
            // Both overloads share one interaction set, so a widget counts as interacted once,
            // whichever overload runs first.
            mInterWidgets.add(widgetId);
            new ScoreRequest(widgetId, Auth.getVideomoreUserId(context), variant, null, null, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Analytics.sendInteractiveEvent(context, type, widgetId, variant);

        }
    }

    public void markAsInteracted(long widgetId, String type, Boolean catchFrameResult, Context context) {
        if (!mInterWidgets.contains(widgetId)) {
            mInterWidgets.add(widgetId);
            new ScoreRequest(widgetId, Auth.getVideomoreUserId(context), null, catchFrameResult, null, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // compareTo(false) turns the catch result into 1 for true and 0 for false for the
            // analytics event.
            Analytics.sendInteractiveEvent(context, "catch", type, widgetId, catchFrameResult.compareTo(false));
        }
    }

    public void markWidgetAsSharedTo(long widgetId, String network, Context context) {
        // No set is checked or filled here, and onPostExecute never removes anything for a share.
        new ScoreRequest(widgetId, Auth.getVideomoreUserId(context), null, null, network, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
