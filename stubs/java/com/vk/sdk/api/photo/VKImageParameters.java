// Stand-in for the VK SDK's com.vk.sdk.api.photo.VKImageParameters: how an upload image is encoded.
package com.vk.sdk.api.photo;

public class VKImageParameters {
    private final float quality;

    private VKImageParameters(float quality) {
        this.quality = quality;
    }

    public static VKImageParameters jpgImage(float quality) {
        return new VKImageParameters(quality);
    }

    @Override
    public String toString() {
        return "jpg " + quality;
    }
}
