// Stand-in for the VK SDK's com.vk.sdk.api.VKRequest: answers users.get, wall.post and the wall photo upload from its parameters.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No VK server is asked. The answer comes on the main thread:
 * users.get: {"response":[{"id":user_id,"first_name":..,"last_name":..}]} for the user_id
 * parameter, or the signed-in user; wall.post: {"response":{"post_id":n}}, n counting the posts;
 * the wall photo upload: one VKApiPhoto (ids counted, owner the user_id or the signed-in user)
 * as parsedModel, a VKPhotoArray. Without a signed-in user, onError (code -1).
 */
public class VKRequest {

    static final String USERS_GET = "users.get";
    static final String WALL_POST = "wall.post";
    static final String PHOTOS_UPLOAD_WALL = "photos.saveWallPhoto";

    private static final String TAG = "VKRequest";
    private static final String STAND_IN_FIRST_NAME = "Ivan";
    private static final String STAND_IN_LAST_NAME = "Petrov";
    private static final int ERROR = -1;

    private static int postCount;
    private static int photoCount;

    private final String method;
    private final VKParameters parameters;

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttemptsNumber) {
        }
    }

    VKRequest(String method, VKParameters parameters) {
        this.method = method;
        this.parameters = parameters != null ? parameters : new VKParameters();
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, method + " " + parameters);
                VKAccessToken token = VKSdk.getAccessToken();
                if (token == null) {
                    if (listener != null) listener.onError(new VKError(ERROR));
                    return;
                }
                VKResponse response;
                try {
                    response = answer(token);
                } catch (JSONException | NumberFormatException e) {
                    Log.w(TAG, method + ": " + e);
                    if (listener != null) listener.onError(new VKError(ERROR));
                    return;
                }
                if (listener != null) listener.onComplete(response);
            }
        });
    }

    private VKResponse answer(VKAccessToken token) throws JSONException {
        VKResponse response = new VKResponse();
        response.request = this;
        if (USERS_GET.equals(method)) {
            JSONObject user = new JSONObject();
            user.put("id", Integer.parseInt(userId(token)));
            user.put("first_name", STAND_IN_FIRST_NAME);
            user.put("last_name", STAND_IN_LAST_NAME);
            response.json = new JSONObject().put("response", new JSONArray().put(user));
        } else if (WALL_POST.equals(method)) {
            response.json = new JSONObject().put("response", new JSONObject().put("post_id", ++postCount));
        } else {
            VKApiPhoto photo = new VKApiPhoto();
            photo.id = ++photoCount;
            photo.owner_id = Integer.parseInt(userId(token));
            VKPhotoArray photos = new VKPhotoArray();
            photos.add(photo);
            response.parsedModel = photos;
            response.json = new JSONObject().put("response", new JSONArray()
                    .put(new JSONObject().put("id", photo.id).put("owner_id", photo.owner_id)));
        }
        return response;
    }

    /** The user_id parameter when given (not 0), else the signed-in user. */
    private String userId(VKAccessToken token) {
        Object id = parameters.get("user_id");
        if (id == null || "0".equals(String.valueOf(id))) {
            return token.userId;
        }
        return String.valueOf(id);
    }
}
