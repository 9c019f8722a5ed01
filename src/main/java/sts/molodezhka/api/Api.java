/*
 * Builds request URLs for a remote video API and fetches three JSON resources from a separate CMS
 * host. Each static builder puts the app and project ids plus its own parameters into a map. It
 * turns the map into a query string with MapToRequestParam and appends a sig, which is the md5 of
 * that query string followed by the secret. The server can check the sig only if the parameters
 * arrive in the order they were signed. The instance methods pass a URL, a cache time and a target
 * class to the inherited GET, which answers from the store or the network.
 */
package sts.molodezhka.api;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaVolley;

public class Api extends ApiUtils {


    /**
     * These values are read once, when the class is first initialized, through MolodezhkaVolley's
     * context. The secret only feeds the md5 signatures and is not put in any URL here.
     */
    public static final String project_id = MolodezhkaVolley.getContext().getResources().getString(R.string.videomore_project_id);
    public static final String app_id = MolodezhkaVolley.getContext().getResources().getString(R.string.videomore_app_id);
    public static final String secret = MolodezhkaVolley.getContext().getResources().getString(R.string.videomore_secret);

    public Api(Context context, ErrorListener onErrorListener) {
        super(context, onErrorListener);
    }

    /**
     * A HashMap decides the parameter order here. The sig is taken over the same string that is
     * sent, so the two agree whatever that order turns out to be.
     */
    public static String Projects() {
        HashMap<String, String> pr = new HashMap<String, String>();
        pr.put("app_id", app_id);
        pr.put("project_id", project_id);

        String ups = null;
        try {
            ups = MapToRequestParam(pr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "http://videomore.ru/api/projects.json?" + ups + "&sig=" + md5(ups + secret);
    }

    public static String Materials() {
        return Materials(null, null);
    }


    /**
     * A null page or per_page is simply left out. Insertion order is alphabetical: page 2 and
     * per_page 20 give app_id=…&page=2&per_page=20&project_id=…, then &sig= and the md5 of that
     * text plus the secret.
     */
    public static String Materials(Integer page, Integer per_page) {
        LinkedHashMap<String, String> pr = new LinkedHashMap<String, String>();
        pr.put("app_id", app_id);
        if (page != null)
            pr.put("page", "" + page);
        if (per_page != null)
            pr.put("per_page", "" + per_page);
        pr.put("project_id", project_id);

        String ups = null;
        try {
            ups = MapToRequestParam(pr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "http://videomore.ru/api/project_photos.json?" + ups + "&sig=" + md5(ups + secret);
    }

    public static String Heroes() {
        return Heroes(null, null);
    }


    /**
     * Same scheme as Materials, against the cast endpoint.
     */
    public static String Heroes(Integer page, Integer per_page) {
        LinkedHashMap<String, String> pr = new LinkedHashMap<String, String>();
        pr.put("app_id", app_id);
        if (page != null)
            pr.put("page", "" + page);
        if (per_page != null)
            pr.put("per_page", "" + per_page);
        pr.put("project_id", project_id);

        String ups = null;
        try {
            ups = MapToRequestParam(pr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "http://videomore.ru/api/cast.json?" + ups + "&sig=" + md5(ups + secret);
    }

    public static String News() {
        return News(null, null);
    }

    /**
     * Same scheme as Materials, against the news endpoint.
     */
    public static String News(Integer page, Integer per_page) {
        LinkedHashMap<String, String> pr = new LinkedHashMap<String, String>();
        pr.put("app_id", app_id);
        if (page != null)
            pr.put("page", "" + page);
        if (per_page != null)
            pr.put("per_page", "" + per_page);
        pr.put("project_id", project_id);

        String ups = null;
        try {
            ups = MapToRequestParam(pr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "http://videomore.ru/api/news.json?" + ups + "&sig=" + md5(ups + secret);
    }

    /**
     * This URL is unsigned. It is built from the base_url resource with a fixed lastupdate value
     * and reads the project id straight from resources rather than from the static field.
     */
    public static String DynamicParams() {
        return MolodezhkaVolley.getContext().getResources().getString(R.string.base_url) + "Push/GetDynamicParameters?projectId=" + MolodezhkaVolley.getContext().getResources().getString(R.string.videomore_project_id) + "&lastupdate=2011-10-27%2020:43";
    }

    /**
     * ids goes through URLEncoder, but MapToRequestParam turns %2C back into commas. A list such
     * as 1,2,3 therefore stays as 1,2,3 in both the URL and the signed text.
     */
    public static String Tracks(String ids) {
        LinkedHashMap<String, String> pr = new LinkedHashMap<String, String>();
        pr.put("app_id", app_id);

        pr.put("project_id", project_id);

        pr.put("track_ids", ids);

        String ups = null;
        try {
            ups = MapToRequestParam(pr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "http://videomore.ru/api/tracks.json?" + ups + "&sig=" + md5(ups + secret);
    }

    /**
     * Unlike Materials, page and per_page are always added here, so both always appear in the
     * signed query.
     */
    public static String Tracks(Integer page, Integer per_page) {
        LinkedHashMap<String, String> pr = new LinkedHashMap<String, String>();
        pr.put("app_id", app_id);

        pr.put("page", "" + page);

        pr.put("per_page", "" + per_page);

        pr.put("project_id", project_id);

        String ups = null;
        try {
            ups = MapToRequestParam(pr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "http://videomore.ru/api/tracks.json?" + ups + "&sig=" + md5(ups + secret);
    }

    public static String track(String id) {
        LinkedHashMap<String, String> pr = new LinkedHashMap<String, String>();
        pr.put("app_id", app_id);
        pr.put("project_id", project_id);
        pr.put("track_id", id);
        String ups = null;
        try {
            ups = MapToRequestParam(pr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "http://videomore.ru/api/track.json?" + ups + "&sig=" + md5(ups + secret);
    }

    /**
     * The single-letter keys follow app_id and category_id in alphabetical order. p carries the
     * project id, r repeats the app id, and category_id is always 0.
     */
    public static String Statistics(String videomore_id, String minutes, String session_id, String host) {
        LinkedHashMap<String, String> pr = new LinkedHashMap<String, String>();
        pr.put("app_id", app_id);
        pr.put("category_id", "0");
        pr.put("h", host);
        pr.put("m", minutes);
        pr.put("p", project_id);
        pr.put("r", app_id);
        pr.put("s", session_id);
        pr.put("t", videomore_id);

        String ups = null;
        try {
            ups = MapToRequestParam(pr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "http://videomore.ru/api/statistics.json?" + ups + "&sig=" + md5(ups + secret);
    }
    /**
     * Signed through requestUrl, which sorts keys and uses the app_id resource, not the static
     * app_id. A stored answer is reused within a cache time of 3600000.
     */
    public void getBrand(String videoMoreId, SuccessListener<PromoProjectEntity> onSuccess) {
        GET(requestUrl("http://mobilecms.example/Project/GetBrand", "videoMoreId", "" + videoMoreId),3600000, onSuccess, PromoProjectEntity.class);
    }

    /**
     * Built by hand, so this URL has no app_id or sig. It passes a cache time of 1, the same as
     * getAdvertising.
     */
    public void specpage(String videoMoreId, SuccessListener<SpecPageEntity> onSuccess) {
        Log.d("HELL","specpageUrl" + "http://mobilecms.example/project/GetSpecialPage?videoMoreId=" + videoMoreId);
        GET( "http://mobilecms.example/project/GetSpecialPage?videoMoreId=" + videoMoreId,1, onSuccess, SpecPageEntity.class);
    }

    public void getAdvertising(String videoMoreId, SuccessListener<AdvUrlsEntity> onSuccess) {
        GET(requestUrl("http://mobilecms.example/Project/GetAdvertising", "videoMoreId", "" + videoMoreId),1, onSuccess, AdvUrlsEntity.class);
    }

}
