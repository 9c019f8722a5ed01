/*
 * Fetches the hero list and turns its text into objects. getHeroes queues a GET StringRequest for
 * Api.Heroes() on the shared Volley queue, and the caller's listener passes the raw text to
 * getResponse. getResponse strips a '#' or '-' that follows any double quote, then parses a
 * top-level array as the post list or anything else as an error object. Custom Gson deserializers
 * accept a single object where a list of posts is expected, and a lone value where the image list
 * is expected.
 */
package sts.molodezhka.fragments.heroes;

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

import sts.molodezhka.api.Api;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;

public class HeroesHelper {

    /**
     * Gson fills these fields by matching JSON keys to the field names after the prefix stripping.
     */
    public static class HeroesPost {
        String name;
        String short_description;
        String description;
        String actor;
        String preview_img;
        ArrayList<String> images;
    }
    /**
     * An array gives one post per element, a single object gives a list of one, and any other JSON
     * value throws IllegalStateException.
     */
    private static class HeroesPostArrayDeserializer implements JsonDeserializer<ArrayList<HeroesPost>> {
        @Override
        public ArrayList<HeroesPost> deserialize(JsonElement je, Type type,
                                                 JsonDeserializationContext jdc) {
            ArrayList<HeroesPost> vals = new ArrayList<HeroesPost>();
            if ( je.isJsonArray() ) {
                for (JsonElement e: je.getAsJsonArray()) {
                    vals.add((HeroesPost) jdc.deserialize(e, HeroesPost.class));
                }
            }
            else if ( je.isJsonObject() ) {
                vals.add((HeroesPost) jdc.deserialize(je, HeroesPost.class));
            }
            else {
                throw new IllegalStateException("Unexpected JSON type: " + je.getClass());
            }
            return vals;
        }
    }
    /**
     * Used for the images field: an array, an object, or a primitive such as "a.jpg", which
     * becomes the list ["a.jpg"].
     */
    private static class StringArrayDeserializer implements JsonDeserializer<ArrayList<String>> {
        @Override
        public ArrayList<String> deserialize(JsonElement je, Type type,
                                                 JsonDeserializationContext jdc) {
            ArrayList<String> vals = new ArrayList<String>();
            if ( je.isJsonArray() ) {
                for (JsonElement e: je.getAsJsonArray()) {
                    vals.add((String) jdc.deserialize(e, String.class));
                }
            }
            else if ( je.isJsonObject() ) {
                vals.add((String) jdc.deserialize(je, String.class));
            }
            else if ( je.isJsonPrimitive() ) {
                vals.add((je.getAsString()));
            }
            else {
                throw new IllegalStateException("Unexpected JSON type: " + je.getClass());
            }
            return vals;
        }
    }

    public static Response getResponse(String content) {
        // Wrapping the array as the response field lets Gson fill a Response directly. The
        // unquoted key relies on Gson's lenient reading in fromJson.
        String requestWrapper = "{response: " + content + "}";
        // Any '#' or '-' right after a double quote is dropped, in keys and values alike; for
        // example {"-x":"#1"} becomes {"x":"1"}.
        requestWrapper = requestWrapper.replaceAll("\"#", "\"");
        requestWrapper = requestWrapper.replaceAll("\"-", "\"");


        String contentClean = content.replaceAll("\"#","\"");
        contentClean = contentClean.replaceAll("\"-", "\"");


        Type HeroesPostType = new TypeToken<ArrayList<HeroesPost>>() {}.getType();
        Type StringArrayType = new TypeToken<ArrayList<String>>() {}.getType();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(HeroesPostType, new HeroesPostArrayDeserializer())
                .registerTypeAdapter(StringArrayType, new StringArrayDeserializer())
                .create();

        Response result = new Response();
        // The form is chosen by the first non-blank character. Empty or blank content makes
        // charAt(0) throw, which the callers catch and treat as a failed parse.
        if ( contentClean.trim().charAt(0) == '[' ) {
            result = gson.fromJson(requestWrapper, Response.class);
            result.error = null;
        }
        else {
            // The error form is expected as {"error":{"message":...,"code":...}}, and a null
            // response tells the callers to show the bad-JSON dialog.
            Error error = gson.fromJson(contentClean, Error.class);
            result.error = error.error;
            result.response = null;
        }
        return result;
    }
    public static class Response {
        public ArrayList<HeroesPost> response;
        public ErrorMessage error;
    }
    public static class Error {
        public ErrorMessage error;
    }
    public static class ErrorMessage {
        public String message;
        public Integer code;
    }
    public static void getHeroes(com.android.volley.Response.Listener<String> successListener, com.android.volley.Response.ErrorListener errorListener) {

        RequestQueue queue = MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getRequestQueue();
        StringRequest myReq = new StringRequest(Request.Method.GET,
                Api.Heroes(),
                successListener,
                errorListener);

        // Volley runs the request later and calls exactly one of the two listeners with the raw
        // body or the error.
        queue.add(myReq);
    }
}
