/*
 * Sends tracking GET requests one after another on a single background thread and ignores their
 * responses. create must run before requestForPixel or destroy. After destroy, the executor
 * rejects new requests and the exception is caught here.
 */
package ru.vellanix.apps.secondScreen;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public enum RaltevioManager {
    INSTANCE;

    public interface RaltevioOnShownListener {
        String getRaltevioUrl();
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private static final String TAG = "RaltevioManager";
    private ExecutorService service;

    public void create() {
        service = Executors.newSingleThreadExecutor();
    }

    public void requestForPixel(final String url) {
        // Null or empty URLs are ignored without touching the executor.
        if (url != null && !url.isEmpty()) {
            try {
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpParams httpParams = new BasicHttpParams();
                            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLIS);
                            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLIS);
                            // Each request gets its own client with ten-second connect and read
                            // timeouts, sends Connection: close and shuts its manager down
                            // afterwards, so no connections are pooled between pixels.
                            HttpClient hClient = new DefaultHttpClient(httpParams);
                            HttpUriRequest request = new HttpGet(url);
                            request.setHeader("Connection", "close");
                            hClient.execute(request);
                            hClient.getConnectionManager().shutdown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public void destroy() {
        service.shutdown();
    }
}
