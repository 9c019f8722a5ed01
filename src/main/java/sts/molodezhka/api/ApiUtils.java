/*
 * Fetches JSON over Volley, parses it with Gson, and keeps raw responses in SharedPreferencesDB
 * keyed by URL. GET first asks the store for an entry within the cache time: a hit is parsed at
 * once, and a miss queues a request. That request's listener, ResponseDeserializer, parses the
 * body, stores it and calls the SuccessListener. On a network or parse failure the listener falls
 * back to any stored entry and reports to the ErrorListener only when there is none. requestUrl,
 * MapToRequestParam and md5 build the signed query strings.
 */
package sts.molodezhka.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.db.SharedPreferencesDB;

public class ApiUtils {

    public Gson gson;
    final String TAG = "API";
    Context context;
    ErrorListener errorListener;
    private final RequestQueue queue;

    public ApiUtils(Context context, ErrorListener errorListener) {
        // Unannotated camelCase fields read lowercase underscore keys, so a field topBanner would
        // read top_banner. Fields that need another key carry @SerializedName.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(
                        FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        this.context = context;
        this.errorListener = errorListener;
        queue = MolodezhkaVolley.getInstance(context).getRequestQueue();
    }

    public <T> void GET(String url, Integer cacheTime, SuccessListener<T> onSuccess, Class<T> classOfT) {
        String cache = SharedPreferencesDB.getTable(url, cacheTime);
        ResponseDeserializer<T> deserializerAndCacher = new ResponseDeserializer<T>(url, classOfT, onSuccess);
        // On a hit, onResponse runs synchronously before GET returns, with updateCache off so the
        // same text is not written back.
        if (cache == null) {
            deserializerAndCacher.updateCache = true;
            GETForce(url, onSuccess, classOfT, deserializerAndCacher);
        } else {
            deserializerAndCacher.updateCache = false;
            deserializerAndCacher.onResponse(cache);
        }
    }

    public <T> void GETForce(String url, SuccessListener<T> onSuccess, Class<T> classOfT, ResponseDeserializer<T> deserializerAndCacher) {
        StringRequest request = new StringRequest(Request.Method.GET, url, deserializerAndCacher, deserializerAndCacher);
        queue.add(request);
    }

    /**
     * A fresh deserializer leaves updateCache false, so this network answer is never stored.
     * Failures still fall back to an older stored entry.
     */
    public <T> void GETForce(String url, SuccessListener<T> onSuccess, Class<T> classOfT) {
        ResponseDeserializer<T> deserializerAndCacher = new ResponseDeserializer<T>(url, classOfT, onSuccess);
        StringRequest request = new StringRequest(Request.Method.GET, url, deserializerAndCacher, deserializerAndCacher);
        queue.add(request);
    }

    /**
     * params is read as key, value pairs, and an odd count throws. The TreeMap sorts keys, so
     * requestUrl(m, "videoMoreId", "42") gives m?app_id=…&videoMoreId=42&sig=…, because a sorts
     * before v.
     */
    String requestUrl(String methodName, String... params) {
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid parameter 'params' - numbers of arguments should be even! 'params' are: \n" + StringUtils.join(params, ", "));
        }

        SortedMap<String, String> pr = new TreeMap<String, String>();
        pr.put("app_id", context.getString(R.string.app_id));
        for (int i = 0; i < params.length; i += 2) {
            pr.put(params[i], params[i + 1]);
        }

        String ups = null;
        try {
            ups = MapToRequestParam(pr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return methodName + "?" + ups + "&sig=" + md5(ups + context.getString(R.string.videomore_secret));
    }

    /**
     * Keys go in unencoded. Values are URL-encoded as UTF-8 with %2C restored, so "1,2" stays 1,2
     * and "a b" becomes a+b. Pairs are joined by & in map order, and an empty map yields an empty
     * string.
     */
    static String MapToRequestParam(Map<String, String> map) throws UnsupportedEncodingException {
        String result = "";
        Vector<String> vectorResult = new Vector<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            vectorResult.add(key + "=" + URLEncoder.encode(value, "UTF-8").replace("%2C", ","));
        }

        int i = 0;
        for (String item : vectorResult) {
            if (i++ == 0) {
                result += item;
            } else {
                result += "&" + item;
            }
        }
        return result;
    }

    /**
     * Returns 32 lowercase hex digits, with each byte padded so that 0x0A becomes 0a. Bytes come
     * from the platform default charset, and an empty string is returned if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Acts as both Volley listeners for one URL. updateCache decides whether a parsed body is
     * stored. When dontUseCache is true, failures skip the stored fallback.
     */
    class ResponseDeserializer<T> implements Response.Listener<String>, Response.ErrorListener {
        Class<T> classOfT;
        SuccessListener successListener;
        public boolean updateCache;
        public boolean dontUseCache;
        String url;

        ResponseDeserializer(String url, Class<T> classOfT, SuccessListener<T> successListener) {
            this.classOfT = classOfT;
            this.successListener = successListener;
            this.url = url;
        }

        @Override
        public void onResponse(String response) {
            T data;
            try {
                Log.d("ApiUtils",response);
                data = gson.fromJson(response, classOfT);
                if (updateCache) {
                    SharedPreferencesDB.updateTable(url, response);
                }
            } catch (Throwable t) {
                try {
                    Log.e(TAG, "Parsing of " + new URI(url).getPath() + ": " + t.getMessage());
                    Log.e(TAG, response);
                    onErrorResponse(new VolleyError(new NetworkResponse(500, null, null, false)));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return;
            }
            // Outside the try, so a failure in the caller's listener is not taken for a parse error.
            successListener.onSuccess(data);
        }


        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The code is the HTTP status when Volley got a response with a nonzero status, and 0
            // otherwise, for example on a timeout.
            int code = (volleyError != null && volleyError.networkResponse != null) && volleyError.networkResponse.statusCode != 0 ? volleyError.networkResponse.statusCode : 0;
            if (dontUseCache) {
                errorListener.onError(code);
            } else {
                // Fall back to the last cached response, even if it has expired
                String oldCache = SharedPreferencesDB.getTable(url);
                if (oldCache == null) {
                    errorListener.onError(code);
                } else {
                    // If the stored text cannot be parsed either, the ErrorListener is not called;
                    // this throws instead, carrying the class name, the text and the cause.
                    try {
                        T data = gson.fromJson(oldCache, classOfT);
                        successListener.onSuccess(data);
                    } catch (Throwable t) {
                        InvalidParameterException e = new InvalidParameterException("Can't deserialize cache. Please, check your Helper class! (" + classOfT.getName() + ")Data: " + oldCache);
                        e.initCause(t);
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Also called when an error is covered by stored data, so callers cannot tell a fresh answer
     * from a fallback.
     */
    public interface SuccessListener<T> {
        void onSuccess(T data);
    }


}
