// Stand-in for the VK SDK's com.vk.sdk.VKScope: names of the access rights an app asks for.
package com.vk.sdk;

public class VKScope {
    public static final String WALL = "wall";
    public static final String PHOTOS = "photos";

    private VKScope() {
    }
}
