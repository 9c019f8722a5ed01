/*
 * Parses the video-list API replies into plain Gson model objects and queues the Volley GET
 * requests that fetch them. Callers queue a request with getVideos, then pass the body string to
 * getResponse from their success listener. getResponse returns the posts as VideoPost entries, or
 * the server's error object when the body is not an array. As a side effect it copies each post's
 * advertisement roll URLs into the application-wide advHelper, or clears them when the slots
 * arrive as plain strings. The three post classes share one field set and differ only in how the
 * advertisement field is typed.
 */
package sts.molodezhka.fragments.allvideos;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import sts.molodezhka.api.Api;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;

public class AllVideosHelper {

    /**
     * One advertisement slot given as an object: two media URLs and a promo URL, filled by Gson
     * from the matching JSON keys.
     */
    public class Roll {
        String url1;
        String url2;
        String promo_url;

        public String getUrl1() {
            return url1;
        }

        public String getUrl2() {
            return url2;
        }

        public String getPromo_url() {
            return promo_url;
        }

        @Override public String toString() {
            return "Roll {" + "\n" + "|   url1 = " + url1 + "\n" + "|   url2 = " + url2 + "\n" +
                    "|   promo_url = " + promo_url + "\n" + "| }";
        }
    }

    /**
     * Advertisement block whose four slots are Roll objects; reached through VideoPostAdv and read
     * field by field in getResponse.
     */
    public class Advertisement {
        public Roll getPre_roll() {
            return pre_roll;
        }

        public Roll getPause_roll() {
            return pause_roll;
        }

        public Roll getPost_roll() {
            return post_roll;
        }

        public Roll getMid_roll() {
            return mid_roll;
        }

        Roll pre_roll;
        Roll pause_roll;
        Roll post_roll;
        Roll mid_roll;

        @Override public String toString() {
            return "\n" + "Advertisement {" + "\n" + "| pre_roll = " + pre_roll + "\n" +
                    "| pause_roll = " + pause_roll + "\n" + "| post_roll = " + post_roll + "\n" +
                    "| mid_roll = " + mid_roll + "\n" + "}";
        }
    }

    /**
     * The same four slots typed as strings, so Gson can read replies where each slot is a plain
     * string; the Roll-typed Advertisement fails to parse such replies.
     */
    public class AdvertisementNoAdv {

        public String getPre_roll() {
            return pre_roll;
        }

        public String getPause_roll() {
            return pause_roll;
        }

        public String getPost_roll() {
            return post_roll;
        }

        public String getMid_roll() {
            return mid_roll;
        }

        String pre_roll;
        String pause_roll;
        String post_roll;
        String mid_roll;

        @Override public String toString() {
            return "\n" + "Advertisement {" + "\n" + "| pre_roll = " + pre_roll + "\n" +
                    "| pause_roll = " + pause_roll + "\n" + "| post_roll = " + post_roll + "\n" +
                    "| mid_roll = " + mid_roll + "\n" + "}";
        }
    }


    /**
     * Post model without an advertisement field, so Gson skips that key and this parse works
     * whatever shape the slots have; it is the type getResponse hands back to callers.
     */
    public static class VideoPost {
        public Integer id;
        public String channel;
        public String description_raw;
        public String tv;
        public String title;
        public String normal_thumbnail_url;
        public String q3;
        public String q2;
        public String q1;
        public String q5;
        public String q4;
        public ArrayList<String> big_thumbnail_urls;
        public ArrayList<String> small_thumbnail_urls;
        public String small_thumbnail_url;
        public Integer rating;
        public ArrayList<String> normal_thumbnail_urls;
        public String embed;
        public Integer duration;
        public String iframe_embed;
        public String big_thumbnail_url;
        public String sharing_disabled;
        public String hls;
        public String description;
        public String qx720;
        public String video_for_ipad;
    }

    /**
     * Post model for replies whose advertisement slots are strings; getResponse uses it only as
     * the fallback parse.
     */
    public static class VideoPostNoAdv {
        public Integer id;
        public String channel;
        public String description_raw;
        public String tv;
        public String title;
        public String normal_thumbnail_url;
        public String q3;
        public String q2;
        public String q1;
        public String q5;
        public String q4;
        public ArrayList<String> big_thumbnail_urls;
        public ArrayList<String> small_thumbnail_urls;
        public String small_thumbnail_url;
        public Integer rating;
        public ArrayList<String> normal_thumbnail_urls;
        public String embed;
        public Integer duration;
        public String iframe_embed;
        public String big_thumbnail_url;
        public String sharing_disabled;
        public String hls;
        public String description;
        public String qx720;
        public String video_for_ipad;
        public AdvertisementNoAdv advertisement;
    }

    /**
     * Post model for replies whose advertisement slots are objects; getResponse reads the roll
     * URLs from it.
     */
    public static class VideoPostAdv {
        public Integer id;
        public String channel;
        public String description_raw;
        public String tv;
        public String title;
        public String normal_thumbnail_url;
        public String q3;
        public String q2;
        public String q1;
        public String q5;
        public String q4;
        public ArrayList<String> big_thumbnail_urls;
        public ArrayList<String> small_thumbnail_urls;
        public String small_thumbnail_url;
        public Integer rating;
        public ArrayList<String> normal_thumbnail_urls;
        public String embed;
        public Integer duration;
        public String iframe_embed;
        public String big_thumbnail_url;
        public String sharing_disabled;
        public String hls;
        public String description;
        public String qx720;
        public String video_for_ipad;
        public Advertisement advertisement;
    }


    public static class RootObject {
        public Response response;
    }

    /**
     * Shape of a non-array reply: one top-level error object.
     */
    public static class Error {
        public ErrorMessage error;
    }

    /**
     * Matches the synthetic {response: [...]} wrapper built in getResponse, so the array lands in
     * the response list.
     */
    public static class ResponseAdv {
        public ErrorMessage error;
        public ArrayList<VideoPostAdv> response;
    }

    public static class ResponseNoAdv {
        public ErrorMessage error;
        public ArrayList<VideoPostNoAdv> response;
    }

    /**
     * Result type of getResponse, which sets error to null for an array body and response to null
     * otherwise.
     */
    public static class Response {
        public ErrorMessage error;
        public ArrayList<VideoPost> response;
    }


    private static final String TAG = "AllVideosHelper";

    public static Response getResponse(final String body) {
        // оборачиваем массив в объект, чтобы gson разобрал его в Response
        String resp = "{response: " + body + "}";

        Gson gson = new GsonBuilder().create();
        // убираем символы # и - в начале строковых значений
        resp = resp.replaceAll("\"#", "\"").replaceAll("\"-", "\"");

        // The same stripping applied to the unwrapped body, which is used to test the first
        // character and, in the error branch, is parsed directly because it is already an object.
        String response = body.replaceAll("\"#", "\"").replaceAll("\"-", "\"");

        ////// - это все для того что бы понять с advertisement или без advertisement
        Boolean isAdv = false;
        // In the array branch this is replaced by the parse result; in the error branch this
        // instance is returned with only error filled.
        Response responseV = new Response();
        // The first non-blank character decides the shape: '[' means a post list, and anything
        // else is read as an error object. An empty or blank body makes charAt(0) throw
        // StringIndexOutOfBoundsException, which reaches the caller.
        if ( response.trim().charAt(0) == '[' ) {
            // Parsed outside the try, so malformed JSON here propagates to the caller. Gson's
            // fromJson reads leniently, which lets the unquoted response key through.
            responseV = gson.fromJson(resp, Response.class);
            try {
                Log.d("AllVideosHelper:getResponse, response:", response);

                // Throws when an advertisement slot is a string rather than an object, which sends
                // control to the catch below.
                ResponseAdv res = gson.fromJson(resp, ResponseAdv.class);

                isAdv = true;
                if ( res != null && res.response != null ) {
                    // Every post writes the same advHelper fields, so the values of the last post
                    // remain: with three posts only the third post's URLs are kept. A post whose
                    // advertisement or one of its rolls is missing throws NullPointerException
                    // inside the loop. That exception also lands in the catch, after earlier
                    // posts' values may already be stored.
                    for (AllVideosHelper.VideoPostAdv post : res.response) {
                        Log.d("AllVideosHelper:getResponse, Pre_roll_url1:",
                                post.advertisement.pre_roll.url1);
                        MolodezhkaApplication.advHelper.setPre_roll_url1(
                                post.advertisement.pre_roll.url1);
                        MolodezhkaApplication.advHelper.setPre_roll_url2(
                                post.advertisement.pre_roll.url2);
                        MolodezhkaApplication.advHelper.setPre_roll_promourl(
                                post.advertisement.pre_roll.promo_url);
                        Log.d("AllVideosHelper:getResponse, Pause_roll_url1:",
                                post.advertisement.pause_roll.url1);
                        MolodezhkaApplication.advHelper.setPause_roll_url1(
                                post.advertisement.pause_roll.url1);
                        MolodezhkaApplication.advHelper.setPause_roll_url2(
                                post.advertisement.pause_roll.url2);
                        MolodezhkaApplication.advHelper.setPause_roll_promourl(
                                post.advertisement.pause_roll.promo_url);
                        Log.d("AllVideosHelper:getResponse, Post_roll_url1:",
                                post.advertisement.post_roll.url1);
                        MolodezhkaApplication.advHelper.setPost_roll_url1(
                                post.advertisement.post_roll.url1);
                        MolodezhkaApplication.advHelper.setPost_roll_url2(
                                post.advertisement.post_roll.url2);
                        MolodezhkaApplication.advHelper.setPost_roll_promourl(
                                post.advertisement.post_roll.promo_url);
                        Log.d("AllVideosHelper:getResponse, Mid_roll_url1:",
                                post.advertisement.mid_roll.url1);
                        MolodezhkaApplication.advHelper.setMid_roll_url1(
                                post.advertisement.mid_roll.url1);
                        MolodezhkaApplication.advHelper.setMid_roll_url2(
                                post.advertisement.mid_roll.url2);
                        MolodezhkaApplication.advHelper.setMid_roll_promourl(
                                post.advertisement.mid_roll.promo_url);

                        // Advertising is switched on only after all twelve values of the post are
                        // stored.
                        MolodezhkaApplication.advHelper.setIsUseAdv(true);

                    }
                }
            } catch (Exception e) {
                // Second attempt with string-typed slots. If it yields a list, every stored URL is
                // cleared and advertising is switched off. Object-typed slots make this parse
                // throw too.
                try {
                    // возможно сервер не прислал данные о рекламе
                    ResponseNoAdv resNoAdv = gson.fromJson(resp, ResponseNoAdv.class);
                    isAdv = true;
                    if ( resNoAdv != null && resNoAdv.response != null ) {
                        MolodezhkaApplication.advHelper.setPre_roll_url1(null);
                        MolodezhkaApplication.advHelper.setPre_roll_url2(null);
                        MolodezhkaApplication.advHelper.setPre_roll_promourl(null);
                        MolodezhkaApplication.advHelper.setPause_roll_url1(null);
                        MolodezhkaApplication.advHelper.setPause_roll_url2(null);
                        MolodezhkaApplication.advHelper.setPause_roll_promourl(null);
                        MolodezhkaApplication.advHelper.setPost_roll_url1(null);
                        MolodezhkaApplication.advHelper.setPost_roll_url2(null);
                        MolodezhkaApplication.advHelper.setPost_roll_promourl(null);
                        MolodezhkaApplication.advHelper.setMid_roll_url1(null);
                        MolodezhkaApplication.advHelper.setMid_roll_url2(null);
                        MolodezhkaApplication.advHelper.setMid_roll_promourl(null);

                        MolodezhkaApplication.advHelper.setIsUseAdv(false);
                    }
                } catch (Exception e2) {
                    // Neither shape matched, so advHelper keeps whatever values it held before
                    // this call.
                    isAdv = false;
                }
            }
            // The post list parsed before the try is returned whatever the advertisement outcome.
            responseV.error = null;
        } else {
            // Parsed from the stripped body without the wrapper, since an error reply is already
            // an object with an error key.
            Error error = gson.fromJson(response, Error.class);
            responseV.error = error.error;
            responseV.response = null;
        }
        return responseV;
    }

    /**
     * Error payload; code is boxed, so it stays null when the key is absent.
     */
    public static class ErrorMessage {
        public String message;
        public Integer code;
    }

    /**
     * Queues a GET for a single video by id; the raw body string goes to reqSuccessListener, and
     * getResponse is left to the caller.
     */
    public static void getVideos(String video_id,
            com.android.volley.Response.Listener<String> reqSuccessListener,
            com.android.volley.Response.ErrorListener reqErrorListener) {
        RequestQueue queue = MolodezhkaVolley.getInstance(MolodezhkaApplication.context)
                .getRequestQueue();
        StringRequest myReq = new StringRequest(Request.Method.GET, Api.Tracks(video_id),
                reqSuccessListener, reqErrorListener);
        // Volley's DefaultRetryPolicy here means a 10 000 ms first timeout, one retry and a
        // backoff multiplier of 1, so the retry allows 10 000 + 10 000 × 1 = 20 000 ms.
        myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        queue.add(myReq);
    }

    /**
     * Paged variant with the same listeners and retry policy; the URL is built from the page
     * number and page size.
     */
    public static void getVideos(int page, int per_page,
            com.android.volley.Response.Listener<String> reqSuccessListener,
            com.android.volley.Response.ErrorListener reqErrorListener) {
        RequestQueue queue = MolodezhkaVolley.getInstance(MolodezhkaApplication.context)
                .getRequestQueue();
        StringRequest myReq = new StringRequest(Request.Method.GET,
                Api.Tracks(page, per_page), reqSuccessListener, reqErrorListener);
        myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        queue.add(myReq);
    }


}
