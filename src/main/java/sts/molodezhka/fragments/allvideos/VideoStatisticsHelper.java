/*
 * Reports a playback offset for a video to the statistics endpoint with a fire-and-forget GET. The
 * public postStatistics takes the host from the video URL and builds a fresh random session
 * string, then queues the request. A non-empty reply is parsed into RootObject, and errors are
 * ignored. getHost and getBaseDomain are string helpers that pull the host, or its last two
 * labels, out of a URL.
 */
package sts.molodezhka.fragments.allvideos;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Random;

import sts.molodezhka.api.Api;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;

public class VideoStatisticsHelper {

    private static final String TAG = "HELL_ADV";

    /**
     * 36 symbols: the ten digits and the 26 lower-case Latin letters.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    public static class Response {
        public String message;
        public String code;
    }

    public static class RootObject {
        public Response status;
    }

    public static RootObject getResponse(final String response) {
        Gson gson = new GsonBuilder().create();
        // Strips '#' or '-' after a double quote, as the list parser does, before Gson reads the
        // status object.
        return gson.fromJson(response.replaceAll("\"#", "\"").replaceAll("\"-", "\""), RootObject.class);
    }

    private static void postStatistics(String video_id, String offset, String host, String session, com.android.volley.Response.Listener<String> reqSuccessListener, com.android.volley.Response.ErrorListener reqErrorListener) {
        RequestQueue queue = MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getRequestQueue();
        // Api.Statistics takes the session before the host, the reverse of this method's parameter
        // order.
        StringRequest myReq = new StringRequest(Request.Method.GET,
                Api.Statistics(video_id, offset, session, host),
                reqSuccessListener,
                reqErrorListener);
        queue.add(myReq);
    }

    public static void postStatistics(String video_id, String offset, String pVideo_url) {
        // Each call draws a new 95-character session from the 36 allowed symbols.
        VideoStatisticsHelper.postStatistics(video_id, offset, getHost(pVideo_url), getRandomString(95), new com.android.volley.Response.Listener<String>() {
            @Override public void onResponse(String response) {
                // Empty replies are not parsed.
                if (response.length() > 0) {
                    VideoStatisticsHelper.getResponse(response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
            }
        });
    }

    private static String getRandomString(int sizeOfRandomString) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * Keeps the last two dot-separated labels of the host. For "a.b.example.com" the loop moves
     * startIndex to 2, then 4, and stops when nextIndex reaches the last dot at 11, giving
     * "example.com". A host with one dot or none is returned unchanged.
     */
    public static String getBaseDomain(String pUrl) {
        String url = getHost(pUrl);

        int startIndex = 0;
        int nextIndex = url.indexOf('.');
        int lastIndex = url.lastIndexOf('.');
        while (nextIndex < lastIndex) {
            startIndex = nextIndex + 1;
            nextIndex = url.indexOf('.', startIndex);
        }
        if (startIndex > 0) {
            url = url.substring(startIndex);
        }

        return url;
    }

    public static String getHost(String url) {
        String host = "";
        if ((url != null) && (url.length() != 0)) {
            int doubleslash = url.indexOf("//");
            if (doubleslash == -1) {
                doubleslash = 0;
            } else {
                doubleslash += 2;
            }
            int end = url.indexOf('/', doubleslash);
            if (end < 0) {
                end = url.length();
            }
            host = url.substring(doubleslash, end);
        }
        return host;
    }

}
