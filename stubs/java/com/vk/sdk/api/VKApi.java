// Stand-in for the VK SDK's com.vk.sdk.api.VKApi: makes the VKRequests for users.get, wall.post and the wall photo upload.
package com.vk.sdk.api;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKApi {

    private VKApi() {
    }

    public static Users users() {
        return new Users();
    }

    public static Wall wall() {
        return new Wall();
    }

    public static VKRequest uploadWallPhotoRequest(VKUploadImage image, long userId, int groupId) {
        return new VKRequest(VKRequest.PHOTOS_UPLOAD_WALL,
                VKParameters.from("user_id", userId, "group_id", groupId, "photo", image));
    }

    public static class Users {
        Users() {
        }

        public VKRequest get(VKParameters parameters) {
            return new VKRequest(VKRequest.USERS_GET, parameters);
        }
    }

    public static class Wall {
        Wall() {
        }

        public VKRequest post(VKParameters parameters) {
            return new VKRequest(VKRequest.WALL_POST, parameters);
        }
    }
}
