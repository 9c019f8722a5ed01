/*
 * Fetches the materials feed as a string through the shared Volley queue and parses it with Gson
 * into posts that hold materials. getResponse accepts either a JSON array of posts or an error
 * object, and wraps the array in an object before parsing. Two custom deserializers accept a post
 * list or an item list given as an array or as a single object. For an array body the result has
 * the post list and a null error; for an object body it has the error and a null list.
 */
package sts.molodezhka.fragments.materials;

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

public class MaterialsHelper {

    public static Response getResponse(String jsonStr){
        // Removes any '#' or '-' that directly follows a double quote, so "#title" becomes
        // "title"; the wrapped copy below gets the same cleanup.
        String cleanJsonStr = jsonStr.replaceAll("\"#", "\"").replaceAll("\"-", "\"");

        // Wrapping the body as {response: ...} maps the top-level array onto the Response.response
        // field; the key is left unquoted.
        jsonStr = "{response: "+jsonStr+"}";
        jsonStr = jsonStr.replaceAll("\"#", "\"").replaceAll("\"-", "\"");

        Response r = null;

        Type ArrayListOneMaterialType = new TypeToken<ArrayList<OneMaterial>>() {
        }.getType();

        Type ArrayListMaterialsPostType = new TypeToken<ArrayList<MaterialsPost>>() {
        }.getType();

        //чтоб парсил в массив, даже если пришёл одиночный объект
        Gson gson = new GsonBuilder().registerTypeAdapter(ArrayListOneMaterialType, new OneMaterialArrayDeserializer()).registerTypeAdapter(ArrayListMaterialsPostType, new MaterialsPostArrayDeserializer()).create();

        r = new Response();

        // The first non-blank character decides the shape: '[' means data, and anything else is
        // read as an error object. A blank body throws at charAt(0).
        if (cleanJsonStr.trim().charAt(0) == '[') {
            r = gson.fromJson(jsonStr, Response.class);
            r.error = null; //ошибки нет
        } else {
            // If the object has no error field, both fields of the result end up null.
            Error e = gson.fromJson(cleanJsonStr, Error.class);
            r.error = e.error;
            r.response = null; //данных нет
        }

        return r;
    }

    /**
     * Queues an asynchronous GET to Api.Materials(); the listeners receive the raw body or the
     * Volley error.
     */
    public static void getMaterials(com.android.volley.Response.Listener<String> successListener, com.android.volley.Response.ErrorListener errorListener){
        RequestQueue queue = MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getRequestQueue();
        StringRequest myReq = new StringRequest(Request.Method.GET, Api.Materials(), successListener, errorListener );
        queue.add(myReq);
    }

    public static class Response {
        public ErrorMessage error;
        public ArrayList<MaterialsPost> response;
    }

    public static class Error{
        public ErrorMessage error;
    }

    public static class ErrorMessage{
        public String message;
        public Integer code;
    }

    public static class MaterialsPost{
        String title;
        ArrayList<OneMaterial> items;
    }

    public static class OneMaterial{
        String img;
        String description;
        String type;
        Integer videomore_id;

        /**
         * type must be set; an item without a type field throws NullPointerException here and in
         * isImage.
         */
        public boolean isVideo (){
            return (type.equals("video"));
        }

        public boolean isImage (){
            return (type.equals("image"));
        }

    }

    /**
     * An array gives one post per element, a single object gives a one-element list, and any other
     * JSON value throws IllegalStateException.
     */
    private static class MaterialsPostArrayDeserializer implements JsonDeserializer<ArrayList<MaterialsPost>> {
        @Override
        public ArrayList<MaterialsPost> deserialize(JsonElement json, Type typeOfT,
                                             JsonDeserializationContext context) {
            ArrayList<MaterialsPost> vals = new ArrayList<MaterialsPost>();
            if (json.isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray()) {
                    vals.add((MaterialsPost) context.deserialize(e, MaterialsPost.class));
                }
            } else if (json.isJsonObject()) {
                vals.add((MaterialsPost) context.deserialize(json, MaterialsPost.class));
            } else {
                throw new IllegalStateException("Unexpected JSON type: " + json.getClass());
            }
            return vals;
        }
    }

    /**
     * Applies the same rule to each post's items, so a single item object still becomes a list.
     */
    private static class OneMaterialArrayDeserializer implements JsonDeserializer<ArrayList<OneMaterial>> {
        @Override
        public ArrayList<OneMaterial> deserialize(JsonElement json, Type typeOfT,
                                                    JsonDeserializationContext context) {
            ArrayList<OneMaterial> vals = new ArrayList<OneMaterial>();
            if (json.isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray()) {
                    vals.add((OneMaterial) context.deserialize(e, OneMaterial.class));
                }
            } else if (json.isJsonObject()) {
                vals.add((OneMaterial) context.deserialize(json, OneMaterial.class));
            } else {
                throw new IllegalStateException("Unexpected JSON type: " + json.getClass());
            }
            return vals;
        }
    }

}
