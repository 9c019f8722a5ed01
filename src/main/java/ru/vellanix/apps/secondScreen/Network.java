/*
 * Static HTTP helpers built around one lazily created Apache client that shares a thread-safe
 * connection manager and a single cookie store across all requests. Before executing, GET and POST
 * both reset ten-second connect, socket and pool-wait timeouts on the client's shared params.
 * getStringFromGetRequest turns a GET into body text and returns null on an I/O or protocol
 * failure. The cookie store exists only once getHttpClient has run, and both request methods call
 * it first.
 */
package ru.vellanix.apps.secondScreen;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Network {

    private static final String TAG = "Network";
    /**
     * Milliseconds, applied to connection setup, to socket reads and to waiting for a pooled
     * connection.
     */
    private static final int TIMEOUT = 10000;
    private static DefaultHttpClient mHttpClient;
    private static CookieStore sCookieStore;

    private Network() {
        assert false;
    }

    public static DefaultHttpClient getHttpClient() {
        if (mHttpClient != null) {
            return mHttpClient;
        }

        final DefaultHttpClient defClient = new DefaultHttpClient();
        final ClientConnectionManager defClientConnManager = defClient.getConnectionManager();
        final HttpParams defClientParams = defClient.getParams();

        // The new client reuses the default client's params and scheme registry but swaps in a
        // thread-safe connection manager, so one instance can serve requests from several threads.
        mHttpClient = new DefaultHttpClient(
                new ThreadSafeClientConnManager(
                        defClientParams,
                        defClientConnManager.getSchemeRegistry()
                ),
                defClientParams
        );

        if (sCookieStore == null) {
            sCookieStore = new BasicCookieStore();
        }

        // The store is kept in its own field so getCookies and executePostRequest can reach it;
        // cookies set by responses land there too.
        mHttpClient.setCookieStore(sCookieStore);

        return mHttpClient;
    }

    public static HttpResponse executeGetRequest(String urlString) throws ClientProtocolException, IOException {
        final DefaultHttpClient client = getHttpClient();
        final HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        ConnManagerParams.setTimeout(params, TIMEOUT);

        final HttpGet get = new HttpGet(urlString);

        return client.execute(get);
    }

    public static HttpResponse executePostRequest(String urlString, List<Cookie> cookies) throws ClientProtocolException, IOException {
        final DefaultHttpClient client = getHttpClient();

        // Cookies are added to the shared store, so they also go out with later GETs, not just
        // this POST.
        if (cookies != null) {
            for (final Cookie cookie : cookies) {
                sCookieStore.addCookie(cookie);
            }
        }

        final HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        ConnManagerParams.setTimeout(params, TIMEOUT);


        final HttpPost post = new HttpPost(urlString);
        return client.execute(post);
    }

    public static String inputStreamToString(InputStream is) {
        BufferedReader r = null;
        String result = "";
        if (is != null) {
            final StringBuilder total = new StringBuilder();
            String line;
            try {
                r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                // Lines are rejoined with \n and the last newline is dropped: "a\r\nb\n" reads as
                // a and b and comes back as "a\nb".
                while ((line = r.readLine()) != null)
                    total.append(line).append("\n");
                if (total.length() > 0) {
                    total.deleteCharAt(total.length() - 1);
                }
                result = total.toString();
            } catch (IOException ex) {
                if (ex.getMessage() != null) {
                    Log.e(TAG, ex.getMessage());
                }
            }
            finally {
                try {
                    is.close();
                }
                catch (IOException ex) {
                    if (ex.getMessage() != null) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
            }
        }
        return result;
    }

    public static String getStringFromGetRequest(String url) {
        try {
            final HttpResponse resp = Network.executeGetRequest(url);

            if (resp == null) {
                return null;
            }
            final HttpEntity entity = resp.getEntity();
            // The body is returned whatever the status code, so error pages come back as text too.
            return entity == null ? null : inputStreamToString(entity.getContent());

        } catch (final ClientProtocolException e) {
            Log.e(TAG, e.getMessage() == null ? "clientProtocolException" : e.getMessage());
        } catch (final IOException e) {
            Log.e(TAG, e.getMessage() == null ? "IOException" : e.getMessage());
        }
        return null;
    }

    public static List<Cookie> getCookies() {
        // This stays null until the first client is built.
        return sCookieStore == null ? null : sCookieStore.getCookies();
    }
}
