// Stand-in for the VK SDK's com.vk.sdk.api.photo.VKUploadImage: an image to upload with its encoding.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
    private final Bitmap image;
    private final VKImageParameters parameters;

    public VKUploadImage(Bitmap image, VKImageParameters parameters) {
        this.image = image;
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return "image " + image.getWidth() + "x" + image.getHeight() + " " + parameters;
    }
}
