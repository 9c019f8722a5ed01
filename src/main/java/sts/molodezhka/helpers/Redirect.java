/*
 * Finds where a URL redirects by reading the Location header of a single request made with
 * redirect following off, on an AsyncTask. The success listener gets the result only when a header
 * was found and differs from the requested URL. Every other outcome goes to the error listener,
 * with a null exception when there was simply no redirect.
 */
package sts.molodezhka.helpers;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class Redirect {
    public static interface OnRedirectListener {
        public void onRedirectCompleted(String url);
    }

    public static interface OnRedirectErrorListener {
        public void onRedirectError(Exception e);
    }

    public static class RedirectTask extends AsyncTask<String, Void, String> {
        private OnRedirectListener listener;
        private Exception exception;
        private OnRedirectErrorListener errorListener;
        /**
         * The requested address, kept so that onPostExecute can compare it with the Location
         * value.
         */
        private String url = null;

        public RedirectTask(OnRedirectListener listener, OnRedirectErrorListener errorListener) {
            this.listener = listener;
            this.errorListener = errorListener;
            exception = null;
        }

        @Override
        protected String doInBackground(String... params) {
            String location = null;
            try {
                this.url = params[0];
                URL url = new URL(params[0]);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                // Keeps the response as the first hop, so the Location header names the redirect
                // target.
                ucon.setInstanceFollowRedirects(false);
                location = ucon.getHeaderField("Location");
                ucon.disconnect();
            } catch (Exception e) {
                this.exception = e;
            }
            return location;
        }

        @Override
        protected void onPostExecute(String url) {
            // A Location equal to the requested URL counts as no redirect.
            if (exception == null && url!=null && !url.equals(this.url)) {
                listener.onRedirectCompleted(url);
            } else {
                if (exception!=null)exception.printStackTrace();
                errorListener.onRedirectError(exception);
            }
        }
    }
}
