/*
 * Holds settings supplied by the server, a start widget text and the demon base URL, loaded by a
 * signed GET and parsed from JSON. pullOrUpdate runs at most one background Updater at a time and
 * queues callbacks. The Updater's onPostExecute calls them on the main thread with the parse
 * result. updateBlocking fetches and parses on the calling thread instead. The instance monitor
 * guards the callback list and current updater, while mFieldsLock guards the parsed fields the
 * getters read.
 */
package ru.vellanix.apps.secondScreen;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import sts.molodezhka.util.Utils;

public enum NetConfig {
    INSTANCE;

    public interface OnUpdateCallback {
        public void onNetConfigUpdate(boolean withSuccess);
    }

    private class Updater extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return fetch();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            boolean success = parse(result);

            synchronized (NetConfig.this) {
                // A callback may pull again: it then joins a new updater, not this list.
                final Iterator<OnUpdateCallback> callbacks = new ArrayList<OnUpdateCallback>(mCallbacks).iterator();
                mCallbacks.clear();
                // Clearing the updater before the callbacks run lets a callback's own pullOrUpdate
                // start a fresh fetch; the monitor is reentrant, so that call does not block.
                mCurrentUpdater = null;
                while (callbacks.hasNext()) {
                    final OnUpdateCallback cb = callbacks.next();
                    cb.onNetConfigUpdate(success);
                }
            }

        }
    }

    private static final String TAG = "NetConfig";
    private static final String URL = "http://videomore.ru/api/start_widget.json";

    private ArrayList<OnUpdateCallback> mCallbacks = new ArrayList<OnUpdateCallback>();
    private Updater mCurrentUpdater;

    private Object mFieldsLock = new Object();
    private AtomicBoolean mHasData = new AtomicBoolean(false);

    private String mStartWidgetText;
    /**
     * Default base, used until a reply supplies demon_url.
     */
    private String mDemonUrl = "http://demon.videomore.ru:8087";

    public void pullOrUpdate(OnUpdateCallback callback) {
        synchronized (this) {
            if (callback != null) {
                mCallbacks.add(callback);
            }
            // Callers that arrive while a fetch is running only add their callback and share its
            // result.
            if (mCurrentUpdater == null) {
                mCurrentUpdater = new Updater();
                mCurrentUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public void updateBlocking() {
        parse(fetch());
    }

    private String fetch() {
        String url = Utils.getSignedRequestUrlForVideomore(URL, null, Consts.MOLODEZHKA_SECRET);
        return Network.getStringFromGetRequest(url);
    }

    private boolean parse(String result) {
        boolean success = true;

        // Null or empty text and invalid JSON report failure and leave the previous values as they
        // are. Valid JSON sets hasData even if neither key is present.
        if (!TextUtils.isEmpty(result)) {
            try {
                final JSONObject json = new JSONObject(result);
                synchronized (mFieldsLock) {
                    if (json.has("start_widget_text")) {
                        mStartWidgetText = json.getString("start_widget_text");
                    }
                    if (json.has("demon_url")) {
                        mDemonUrl = json.getString("demon_url");
                        if (!TextUtils.isEmpty(mDemonUrl)
                                && mDemonUrl.charAt(mDemonUrl.length() - 1) == '/') {
                            mDemonUrl = mDemonUrl.substring(0, mDemonUrl.length() - 1);
                        }
                    }
                }
                mHasData.set(true);
            } catch (final JSONException e) {
                success = false;
            }
        }
        else {
            success = false;
        }
        return success;
    }

    public boolean hasData() {
        return mHasData.get();
    }

    public String getStartWidgetText() {
        synchronized (mFieldsLock) {
            return mStartWidgetText;
        }
    }

    public String getDemonUrl() {
        synchronized (mFieldsLock) {
            return mDemonUrl;
        }
    }
}
