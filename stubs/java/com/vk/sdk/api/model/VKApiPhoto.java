// Stand-in for the VK SDK's com.vk.sdk.api.model.VKApiPhoto: an uploaded photo, as an attachment.
package com.vk.sdk.api.model;

public class VKApiPhoto extends VKAttachments.VKApiAttachment {
    public int id;
    public int owner_id;

    @Override
    public String toString() {
        return "photo" + owner_id + "_" + id;
    }
}
