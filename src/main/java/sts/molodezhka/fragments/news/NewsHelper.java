/*
 * Fetches the news feed over Volley as a string and converts it with Gson into Response objects.
 * getNews only queues a GET and passes the raw text to the caller's listeners, which then hand it
 * to getResponse. getResponse drops a '#' or '-' that follows any double quote, so prefixed keys
 * map onto plain field names. It then parses a top-level array as the post list and any other body
 * as an error object. Custom deserializers let link and post lists arrive either as a JSON array
 * or as a single object.
 */
package sts.molodezhka.fragments.news;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import sts.molodezhka.api.Api;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;

public class NewsHelper {

    /**
     * getResponse sets error to null for array bodies and response to null for any other body.
     */
    public static class Response {
        public ErrorMessage error;
        public ArrayList<NewsPost> response;
    }

    public static class ErrorMessage {
        public Integer code;
        public String message;
    }

    public static class Error {
        public ErrorMessage error;
    }

    public static class Link {
        String url;
        String text;
    }

    /**
     * Doubles as its own comparator. compare returns 1 when p1 is later than p2, so sorting puts
     * earlier dates first. Gson fills the fields by name.
     */
    public static class NewsPost implements Comparator<NewsHelper.NewsPost> {
        String title;        // заголовок
        String description;  // текст
        String short_description;
        String img;
        ArrayList<Link> link;
        /**
         * Parsed with the pattern set in getResponse, dd.MM.yyyy HH:mm:ss.
         */
        Date date;

        @Override
        public int compare(NewsPost p1, NewsPost p2) {
            return (p2.date.getTime() < p1.date.getTime() ? 1 :
                    (p2.date.getTime() > p1.date.getTime() ? -1 : 0));
        }
    }

    // Accepts either a single object or an array of objects
    private static class LinkArrayDeserializer implements JsonDeserializer<ArrayList<Link>> {
        @Override
        public ArrayList<Link> deserialize(
                JsonElement json,
                Type typeOfT,
                JsonDeserializationContext context)
                throws com.google.gson.JsonParseException {

            ArrayList<Link> vals = new ArrayList<Link>();
            if (json.isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray()) {
                    vals.add((Link) context.deserialize(e, Link.class));
                }
            } else if (json.isJsonObject()) {
                vals.add((Link) context.deserialize(json, Link.class));
            } else {
                // A primitive value is rejected; the message names the element's class, such as
                // JsonPrimitive, not the JSON text.
                throw new IllegalStateException("Unexpected JSON type: " + json.getClass());
            }
            return vals;
        }
    }

    // Accepts either a single object or an array of objects
    private static class NewsPostArrayDeserializer implements JsonDeserializer<ArrayList<NewsPost>> {
        @Override
        public ArrayList<NewsPost> deserialize(
                JsonElement json,
                Type typeOfT,
                JsonDeserializationContext context)
                throws com.google.gson.JsonParseException {

            ArrayList<NewsPost> vals = new ArrayList<NewsPost>();
            if (json.isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray()) {
                    vals.add((NewsPost) context.deserialize(e, NewsPost.class));
                }
            } else if (json.isJsonObject()) {
                vals.add((NewsPost) context.deserialize(json, NewsPost.class));
            } else {
                throw new IllegalStateException("Unexpected JSON type: " + json.getClass());
            }
            return vals;
        }
    }

    public static Response getResponse(String r) {

        // Wraps the raw array as the value of a response key so Gson can fill Response.response;
        // Gson's lenient reading in fromJson accepts the unquoted key.
        String r_cpy = "{response: " + r + "}";
        // Affects keys and string values alike: "#title" becomes "title", and a quoted "-5"
        // becomes "5".
        r_cpy = r_cpy.replaceAll("\"#", "\"");
        r_cpy = r_cpy.replaceAll("\"-", "\"");

        // The unwrapped copy is used to detect the body type and to parse error objects.
        String org_cpy = r;
        org_cpy = org_cpy.replaceAll("\"#", "\"");
        org_cpy = org_cpy.replaceAll("\"-", "\"");

        Type linkListType = new TypeToken<ArrayList<Link>>() {
        }.getType();
        Type newsPostListType = new TypeToken<ArrayList<NewsPost>>() {
        }.getType();
        Gson gson = new GsonBuilder().setDateFormat("dd.MM.yyyy HH:mm:ss")
                .registerTypeAdapter(linkListType, new LinkArrayDeserializer())
                .registerTypeAdapter(newsPostListType, new NewsPostArrayDeserializer())
                .create();
        Response resp = new Response();
        // Branches on the first non-space character; an empty or all-whitespace body makes
        // charAt(0) throw, which the fragment's catch logs.
        if (org_cpy.trim().charAt(0) == '[') {
            resp = gson.fromJson(r_cpy, Response.class);
            resp.error = null;
        } else {
            // A non-array body is read as an object with an error field, and response stays null.
            Error e = gson.fromJson(org_cpy, Error.class);
            resp.error = e.error;
            resp.response = null;
        }
        return resp;
    }

    public static void getNews(com.android.volley.Response.Listener<String> success, com.android.volley.Response.ErrorListener error) {

        RequestQueue queue = MolodezhkaVolley.getInstance(MolodezhkaApplication.context).
                getRequestQueue();

        StringRequest myReq;

        // Volley delivers the success or error listener with the raw body or failure, on the main
        // thread by default.
        myReq = new StringRequest(Request.Method.GET, Api.News(), success, error);
        queue.add(myReq);
    }
}
