// Stand-in for AQuery's com.androidquery.AQuery: selects a view, loads images into it, GETs URLs and binds clicks.
package com.androidquery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Network work runs on its own thread; results are delivered on the main thread. Images may be
 * kept in a small memory cache; the file cache, target width and animation are accepted only.
 */
public class AQuery {

    private static final String TAG = "AQuery";

    private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(32);
    /** Latest URL asked for each ImageView (main thread only), so a late answer does not overwrite a newer one. */
    private static final Map<ImageView, String> REQUESTED = new WeakHashMap<ImageView, String>();

    private final Context context;
    private View view;

    public AQuery(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public AQuery id(View view) {
        this.view = view;
        return this;
    }

    public AQuery image(String url, boolean memCache, boolean fileCache) {
        return image(url, memCache, fileCache, 0, 0, null, 0);
    }

    /** preset is shown while loading; fallbackId (if not 0) is shown when loading fails. */
    public AQuery image(final String url, final boolean memCache, boolean fileCache, int targetWidth,
                        final int fallbackId, Bitmap preset, int animId) {
        if (!(view instanceof ImageView)) {
            return this;
        }
        final ImageView imageView = (ImageView) view;
        REQUESTED.put(imageView, url);
        Bitmap cached = (memCache && url != null) ? MEMORY_CACHE.get(url) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return this;
        }
        if (preset != null) {
            imageView.setImageBitmap(preset);
        }
        if (url == null || url.length() == 0) {
            if (fallbackId != 0) imageView.setImageResource(fallbackId);
            return this;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    Response response = get(url);
                    if (response.body != null) {
                        bitmap = BitmapFactory.decodeByteArray(response.body, 0, response.body.length);
                    } else {
                        Log.w(TAG, "image " + url + ": HTTP " + response.code);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "image " + url + ": " + e);
                }
                final Bitmap result = bitmap;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.equals(REQUESTED.get(imageView))) return;
                        if (result != null) {
                            if (memCache) MEMORY_CACHE.put(url, result);
                            imageView.setImageBitmap(result);
                        } else if (fallbackId != 0) {
                            imageView.setImageResource(fallbackId);
                        }
                    }
                });
            }
        });
        return this;
    }

    /** GETs url; a String type receives the body (null unless the answer is 2xx). */
    public <T> AQuery ajax(final String url, final Class<T> type, final AjaxCallback<T> callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                T object = null;
                AjaxStatus status;
                try {
                    Response response = get(url);
                    status = new AjaxStatus(response.code, response.message);
                    if (response.body != null) {
                        if (type == String.class) {
                            object = type.cast(new String(response.body, "UTF-8"));
                        } else {
                            status = new AjaxStatus(response.code, "type not handled: " + type.getName());
                        }
                    }
                } catch (IOException e) {
                    status = new AjaxStatus(-1, e.toString());
                }
                final T result = object;
                final AjaxStatus finalStatus = status;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.callback(url, result, finalStatus);
                    }
                });
            }
        });
        return this;
    }

    /** On a click the view is passed to handler.methodName(View). */
    public AQuery clicked(final Object handler, final String methodName) {
        if (view == null) {
            return this;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Method method = handler.getClass().getMethod(methodName, View.class);
                    method.setAccessible(true);
                    method.invoke(handler, v);
                } catch (Exception e) {
                    Log.e(TAG, "clicked: " + methodName, e);
                }
            }
        });
        return this;
    }

    private static final class Response {
        int code;
        String message;
        byte[] body;
    }

    private static Response get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            Response response = new Response();
            response.code = connection.getResponseCode();
            response.message = connection.getResponseMessage();
            if (response.code >= 200 && response.code < 300) {
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    response.body = out.toByteArray();
                } finally {
                    in.close();
                }
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static void runInBackground(Runnable r) {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
