/*
 * Fetches banner XML and fires tracking URLs over HTTP on AsyncTasks. loadRalteVioData starts an
 * XmlLoadingTask, which downloads the document with a user-id cookie and parses it with
 * RalteVioXmlParser. On the UI thread the task then reports data, no banner or failure to a weakly
 * held callback. The three control loaders each send a GET through ControlLoadingTask and discard
 * the body and any error. Both tasks go through getHttpResponse, which builds a fresh client for
 * each call with a cookie policy that tolerates bad expiry dates.
 */
package ru.raltevio.android;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.cookie.SetCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BasicExpiresHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

class RalteVioDataLoader {

    static final boolean LOCAL_LOG = false;
    static final boolean LOCAL_LOGV = false;

    /**
     * The cookie that carries the user id: it is sent with data requests and read back from the
     * cookie store after each response.
     */
    private static final String UID_COOKIE_NAME = "luid1";

    /**
     * After an XmlLoadingTask finishes, one of these methods is called on the UI thread, provided
     * the callback object is still reachable.
     */
    public static interface RalteVioDataCallback
    {
        public void onDataReceived(RalteVioData ralteVioData);
        public void onDataFailed(Throwable error);
        public void onNoBanner();
    }

    @SuppressLint("NewApi")
	static XmlLoadingTask loadRalteVioData(URI ralteVioUri, RalteVioDataCallback callback, int timeout) {
        Log.d("SSLTEST", "url:" + ralteVioUri);
        final XmlLoadingTask t = new XmlLoadingTask(callback, timeout);
        t.execute(ralteVioUri);
        return t;
    }

    @SuppressLint("NewApi")
	static void loadControlPixel(URI pixelUrl) {
        final ControlLoadingTask t = new ControlLoadingTask();
        t.execute(pixelUrl);
    }

    @SuppressLint("NewApi")
	static void loadExpandControl(URI expandUrl) {
        final ControlLoadingTask t = new ControlLoadingTask();
        t.execute(expandUrl);
    }

    @SuppressLint("NewApi")
	static void loadCloseControl(URI closeUrl) {
        final ControlLoadingTask t = new ControlLoadingTask();
        t.execute(closeUrl);
    }

    /**
     * Builds a new client for each request. A timeout of 0 means no limit; the control requests
     * pass 10 s, RalteVioConfig's default data timeout.
     */
    private static HttpResponse getHttpResponse(URI url, boolean useCookies, int timeout) throws IOException {
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        // Registers the lenient spec under a name and makes it the client's cookie policy, so a
        // Set-Cookie header with an unparseable expires date does not fail.
        httpClient.getCookieSpecs().register("lenient", new CookieSpecFactory() {
			@Override
			public CookieSpec newInstance(HttpParams params) {
		        return new LenientCookieSpec();
			}
		});
        HttpClientParams.setCookiePolicy(httpClient.getParams(), "lenient");
        // Redirect following and both timeouts are set on the request's own params, not on the
        // client's.
        HttpParams httpParams = new BasicHttpParams();
		HttpClientParams.setRedirecting(httpParams, true);
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        final HttpGet request = new HttpGet(url);
        request.setParams(httpParams);
        HttpContext localContext = new BasicHttpContext();

        final HttpResponse response;
        // With cookies on, a new store is seeded with the saved user id for the target host. After
        // the request, each luid1 cookie in the store is written back to AdManager, so if the
        // server sets luid1=B after A was sent, B is saved.
        if (useCookies) {
            final BasicCookieStore cookieStore = new BasicCookieStore();
            String uid = AdManager.getUserId();
            Log.d("SSLTEST", "uid: " + uid);
            if (uid != null) {
                final BasicClientCookie uidCookie = new BasicClientCookie(UID_COOKIE_NAME, uid);
                // The domain is the request's host, which scopes the cookie to that host.
                uidCookie.setDomain(url.getHost());
                cookieStore.addCookie(uidCookie);
            }
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            response = httpClient.execute(request, localContext);
            for (Cookie c : cookieStore.getCookies()) {
                if (UID_COOKIE_NAME.equals(c.getName()))
                    AdManager.setUserId(c.getValue());
            }
        } else {
            response = httpClient.execute(request);
        }
        return response;
    }

    /**
     * Browser-compatible cookie parsing whose expires handler swallows parse errors, so a bad date
     * no longer rejects the whole cookie.
     */
    static class LenientCookieSpec extends BrowserCompatSpec
	{
		public LenientCookieSpec()
		{
			registerAttribHandler("expires", new BasicExpiresHandler(DATE_PATTERNS)
			{
				@Override
				public void parse(final SetCookie cookie, final String value)
							   throws MalformedCookieException
				{
					try
					{
						super.parse(cookie, value);
					} catch (final MalformedCookieException e)
					{
						// malformed 'expires' dates are ignored
					}
				}
			});
		}
	}

    static class XmlLoadingTask extends ErrorHandlingAsyncTask<URI, Integer, RalteVioData> {
        private static final String TAG = "XmlLoadingTask";

        /**
         * A weak reference means a pending download does not keep the callback alive; if the
         * callback has been collected, the result is dropped.
         */
        private final WeakReference<RalteVioDataCallback> mCallbackReference;
        private int mTimeout;

        public XmlLoadingTask(RalteVioDataCallback callback, int timeout) {
            if (callback == null) {
                throw new IllegalArgumentException("Callback is null.");
            }
            mCallbackReference = new WeakReference<RalteVioDataCallback>(callback);
            mTimeout = timeout;
        }

        @Override
        protected RalteVioData doInBackground(URI... urls) {
            RalteVioData rv = null;
            // Only the first URI is used.
            final URI url = urls[0];
            try {
                final HttpResponse response = getHttpResponse(url, true, mTimeout);

                final StatusLine status = response.getStatusLine();
                Log.v("SSLTEST", "Status: "+status+", url="+url.toString());

                final HttpEntity entity = response.getEntity();
                // A response without a body is recorded as a failure and rv stays null.
                if (entity == null) {
                    setError(new IOException("HttpEntity is null"));
                } else {
                    final String xmlData = EntityUtils.toString(entity);
                    // Releases the response stream once the body has been read into a string.
                    entity.consumeContent();

                    rv = RalteVioXmlParser.parseAdsData(xmlData);
                }

            } catch (ClientProtocolException e) {
                Log.d(TAG, "ClientProtocolException", e);
                setError(e);
            } catch (IOException e) {
                Log.d(TAG, "IOException", e);
                setError(e);
            } catch (SAXException e) {
                Log.d(TAG, "ParsingException", e);
                setError(e);
            } catch (Throwable e) {
                // The catch-all keeps any runtime error on the background thread. Each error path
                // stores the Throwable and returns null for onPostExecute.
                setError(e);
            }
            return rv;
        }

        @Override
        protected void onPostExecute(RalteVioData result) {
            final RalteVioDataCallback callback = mCallbackReference.get();
            if (callback != null) {
                // A null result is treated as failure. If no error was stored, for example a null
                // from the parser without an exception, the callback receives null.
                if (result == null) {
                    callback.onDataFailed(getError());
                } else if (result.isNoBanner()) {
                    callback.onNoBanner();
                } else {
                    callback.onDataReceived(result);
                }
            }
        }
    }

    private static class ControlLoadingTask extends AsyncTask<URI, Integer, String> {
        private static final String TAG = "ControlLoadingTask";

        @Override
        protected String doInBackground(URI... urls) {
            final URI url = urls[0];
            try {
                // Uses a fixed 10 s timeout and no cookies. The status and body go unused; the
                // body is consumed only to release the connection.
                final HttpResponse response = getHttpResponse(url, false, 10000);
                response.getStatusLine();
                if (response.getEntity() != null)
                    response.getEntity().consumeContent();

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } catch (Throwable e) {
            }
            return null;
        }
    }

    /**
     * Gives onPostExecute access to the Throwable from doInBackground, because AsyncTask's result
     * slot carries only the success value.
     */
    private static abstract class ErrorHandlingAsyncTask<Params, Progress, Result> extends
            AsyncTask<Params, Progress, Result> {
        private Throwable error;

        protected void setError(Throwable error) {
            this.error = error;
        }

        protected Throwable getError() {
            return error;
        }
    }
}
