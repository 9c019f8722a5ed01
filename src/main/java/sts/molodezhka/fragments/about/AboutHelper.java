/*
 * Fetches the about data with a Volley GET and turns the raw reply into a Response holding either
 * a list of posts or an error message. The nested classes are Gson targets whose field names must
 * match the JSON keys.
 */
package sts.molodezhka.fragments.about;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import sts.molodezhka.api.Api;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;

public class AboutHelper {

    public static class RootObject {
        public Response response;
    }

    public static class Response {
        public ArrayList<AboutPost> response;
        public ErrorMessage error;
    }

    public static class AboutPost {
        public Integer id;
        public String description;
        public String title;
        public String small_thumbnail;
        public String big_thumbnail;
    }

    public static class Error {
        public ErrorMessage error;
    }

    public static class ErrorMessage {
        public String message;
        public Integer code;
    }

    /**
     * Decides the reply type by its first non-blank character: a leading '[' means an array of
     * posts, wrapped as {response: ...} so Gson fills Response.response; anything else is read as
     * an error object. Before parsing, each quote followed by '#' or '-' loses that character,
     * e.g. "#title" becomes "title". An empty or blank reply throws from charAt.
     */
    public static Response getResponse(String response) {
        String rawResponse = "{response: " + response + "}";
        Gson gson = new GsonBuilder().create();
        rawResponse = rawResponse.replaceAll("\"#", "\"").replaceAll("\"-", "\"");
        response = response.replaceAll("\"#", "\"").replaceAll("\"-", "\"");
        Response resp = new Response();
        if (response.trim().charAt(0) == '[') {
            resp = gson.fromJson(rawResponse, Response.class);
            resp.error = null;
        } else {
            Error error = gson.fromJson(response, Error.class);
            resp.error = error.error;
            resp.response = null;
        }

        return resp;
    }

    /**
     * Queues the request on the shared Volley queue; Volley calls one of the two listeners when
     * the request succeeds or fails.
     */
    public static void getAbout(com.android.volley.Response.Listener<String> reqSuccessListener,
                                com.android.volley.Response.ErrorListener reqErrorListener) {
        RequestQueue queue = MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getRequestQueue();
        StringRequest myReq = new StringRequest(Request.Method.GET,
                Api.Projects(), reqSuccessListener, reqErrorListener);
        queue.add(myReq);
    }
}
