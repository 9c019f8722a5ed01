// Stand-in for the VK SDK's com.vk.sdk.api.model.VKApiLink: a link attachment.
package com.vk.sdk.api.model;

public class VKApiLink extends VKAttachments.VKApiAttachment {
    public String url;

    public VKApiLink(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
