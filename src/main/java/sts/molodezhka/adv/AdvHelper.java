/*
 * Turns an XML ad response into a flat Response object, sends GET requests for ad content through
 * the app's shared Volley queue, and keeps ad settings in static fields. getRalteVioVideo queues
 * the request, and the response body reaches the caller's listener. getResponse parses an XML
 * string on its own, with no network use. The activity, the use-ads flag and every roll URL are
 * static, so a value set through one AdvHelper instance is read back by every other instance.
 */
package sts.molodezhka.adv;

import android.app.Activity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.io.StringReader;

import org.apache.http.impl.client.DefaultHttpClient;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;

public class AdvHelper {

    private static final String TAG = "AdvHelper";

    /**
     * Static even though setActivity is an instance method, so the last activity set through any
     * instance is the one getActivity returns.
     */
    private static Activity activity;
    /**
     * Starts false until setIsUseAdv is called. Because it is a boxed Boolean, passing null to the
     * setter makes getIsUseAdv return null.
     */
    private static Boolean isUseAdv = false;


    /**
     * Flat copy of the parsed ad. After a failed parse, every String field is "" and both Integer
     * fields are 0.
     */
    public static class Response {
        public String link;
        public String Video;
        public Integer CloseTime;
        public Integer VideoLong;
        public String EventStart;
        public String EventMidpoint;
        public String EventEnd;
        public String Pixel;
        public String Adriver_pixel;
    }

    /**
     * Rewrites the raw text into parseable XML, reads it with Simple XML into Click, and copies
     * link, video path, lengths, event URLs and pixel paths out of the nested Video object. It
     * always returns a non-null Response, filled with blanks if anything fails.
     */
    public static Response getResponse(String res) {

        Serializer persister = new Persister();
        // Order matters: decoding &amp; before escaping every & keeps text that is already escaped
        // from being escaped twice, so "a&amp;b&c" ends as "a&amp;b&amp;c". An empty CloseTime
        // time becomes "0" so the Integer attribute can still be read.
        String xml = res;
        // Normalise entities and turn the bare "Name=" forms into attributes so the XML parses
        xml = xml
                .replaceAll("&amp;", "&")
                .replaceAll("&", "&amp;")
                .replaceAll("GoToMarketAndr=", "GoToMarketAndr action=")
                .replaceAll("PhoneCall=", "PhoneCall action=")
                .replaceAll("Email=", "Email action=")
                .replaceAll("OpenSpecPage=", "OpenSpecPage action=")
                .replaceAll("GoToMarketiOS=", "GoToMarketiOS action=")
                .replaceAll("CloseTime time=\"\"", "CloseTime time=\"0\"")
        ;

        Log.d(TAG + ":getResponse", "try to parse adv video block");
        Log.d(TAG + ":getResponse, response:", res);
        Response result = new Response();

        try {

            // The false argument sets Simple XML's non-strict mode, so elements and attributes in
            // the feed that the classes do not map are ignored instead of failing the read.
            Click click = persister.read(Click.class,
                    new StringReader(xml), false);
            result.link = click.getLink();
            // These calls are chained getters, so a missing nested object throws here. That
            // exception falls into the catch below like any parse error.
            result.Video = click.getVideo().getPath();
            result.CloseTime = click.getVideo().getCloseTime().getTime();
            result.VideoLong = click.getVideo().getTime();
            result.EventStart = click.getVideo().getEventStart().getEventUrl();
            result.EventMidpoint = click.getVideo().getEventMidpoint().getEventUrl();
            result.EventEnd = click.getVideo().getEventEnd().getEventUrl();
            result.Pixel = click.getVideo().getPixel().getPath();
            result.Adriver_pixel = click.getVideo().getAdriver_pixel().getPath();

            Log.d(TAG, "  = link = " + result.link);
            Log.d(TAG, "  = Video = " + result.Video);
            Log.d(TAG, "  = CloseTime = " + result.CloseTime);
            Log.d(TAG, "  = VideoLong = " + result.VideoLong);
            Log.d(TAG, "  = EventStart = " + result.EventStart);
            Log.d(TAG, "  = EventMidpoint = " + result.EventMidpoint);
            Log.d(TAG, "  = EventEnd = " + result.EventEnd);
            Log.d(TAG, "  = Pixel = " + result.Pixel);
            Log.d(TAG, "  = Adriver_pixel = " + result.Adriver_pixel);


        } catch (Throwable th) {

            // Catching Throwable covers parse errors and null dereferences alike. All nine fields
            // are overwritten, including any already set in the try before the failure, so no
            // partially filled Response is returned.
            Log.d(TAG + ":getResponse", "Парсинг ADV HELPER EXCEPTION " + th.getMessage());

            result.link = "";
            result.Video = "";
            result.CloseTime = 0;
            result.VideoLong = 0;
            result.EventStart = "";
            result.EventMidpoint = "";
            result.EventEnd = "";
            result.Pixel = "";
            result.Adriver_pixel = "";

        }


        return result;

    }

    public static Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null uri is answered at once on the calling thread with listener.onResponse(null), and
     * nothing is queued. Listeners must therefore accept a null response. Otherwise a plain GET is
     * added to the shared Volley queue, and the result arrives through listener or errorListener.
     */
    public static void getRalteVioVideo(String uri, com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {

        if (uri == null) {

            listener.onResponse(null);
            return;
        }

        Log.d(TAG + ":getRalteVioVideo", "getRalteVioVideo.URl: " + uri);

        RequestQueue requestQueue = MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getRequestQueue();

        StringRequest myReq = new StringRequest(
                Request.Method.GET,
                uri,
                listener, errorListener);

        requestQueue.add(myReq);
    }

    /**
     * Same contract as the overload above, including the immediate null response for a null uri.
     * The difference is that mHttpClient is passed to getRequestQueue, so the queue comes from
     * MolodezhkaVolley's client-specific variant.
     */
    public static void getRalteVioVideo(DefaultHttpClient mHttpClient, String uri, com.android.volley.Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener) {

        if (uri == null) {

            listener.onResponse(null);
            return;
        }

        Log.d(TAG + ":getRalteVioVideo", "getRalteVioVideo with mHttpClient.URl: " + uri);

        RequestQueue requestQueue = MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getRequestQueue(mHttpClient);

        StringRequest myReq = new StringRequest(
                Request.Method.GET,
                uri,
                listener, errorListener);

        requestQueue.add(myReq);
    }


    /**
     * One of twelve static roll URLs: pre, pause, post and mid, each with url1, url2 and promourl.
     * The rest are declared below the setters. They are written and read through instance methods,
     * but one set is shared by all instances.
     */
    private static String pre_roll_url1;

    public void setPre_roll_url1(String pre_roll_url1) {
        this.pre_roll_url1 = pre_roll_url1;
    }

    public void setPre_roll_url2(String pre_roll_url2) {
        this.pre_roll_url2 = pre_roll_url2;
    }

    public void setPre_roll_promourl(String pre_roll_promourl) {
        this.pre_roll_promourl = pre_roll_promourl;
    }

    public void setPause_roll_url1(String pause_roll_url1) {
        this.pause_roll_url1 = pause_roll_url1;
    }

    public void setPause_roll_url2(String pause_roll_url2) {
        this.pause_roll_url2 = pause_roll_url2;
    }

    public void setPause_roll_promourl(String pause_roll_promourl) {
        this.pause_roll_promourl = pause_roll_promourl;
    }

    public void setPost_roll_url1(String post_roll_url1) {
        this.post_roll_url1 = post_roll_url1;
    }

    public void setPost_roll_url2(String post_roll_url2) {
        this.post_roll_url2 = post_roll_url2;
    }

    public void setPost_roll_promourl(String post_roll_promourl) {
        this.post_roll_promourl = post_roll_promourl;
    }

    public void setMid_roll_url1(String mid_roll_url1) {
        this.mid_roll_url1 = mid_roll_url1;
    }

    public void setMid_roll_url2(String mid_roll_url2) {
        this.mid_roll_url2 = mid_roll_url2;
    }

    public void setMid_roll_promourl(String mid_roll_promourl) {
        this.mid_roll_promourl = mid_roll_promourl;
    }

    private static String pre_roll_url2;
    private static String pre_roll_promourl;
    private static String pause_roll_url1;
    private static String pause_roll_url2;
    private static String pause_roll_promourl;
    private static String post_roll_url1;
    private static String post_roll_url2;
    private static String post_roll_promourl;
    private static String mid_roll_url1;
    private static String mid_roll_url2;
    private static String mid_roll_promourl;

    public String getPre_roll_url1() {
        return pre_roll_url1;
    }

    public String getPre_roll_url2() {
        return pre_roll_url2;
    }

    public String getPre_roll_promourl() {
        return pre_roll_promourl;
    }

    public String getPause_roll_url1() {
        return pause_roll_url1;
    }

    public String getPause_roll_url2() {
        return pause_roll_url2;
    }

    public String getPause_roll_promourl() {
        return pause_roll_promourl;
    }

    public String getPost_roll_url1() {
        return post_roll_url1;
    }

    public String getPost_roll_url2() {
        return post_roll_url2;
    }

    public String getPost_roll_promourl() {
        return post_roll_promourl;
    }

    public String getMid_roll_url1() {
        return mid_roll_url1;
    }

    public String getMid_roll_url2() {
        return mid_roll_url2;
    }

    public String getMid_roll_promourl() {
        return mid_roll_promourl;
    }


    public static Boolean getIsUseAdv() {
        return isUseAdv;
    }

    public static void setIsUseAdv(Boolean isUseAdv) {
        AdvHelper.isUseAdv = isUseAdv;
    }


}
