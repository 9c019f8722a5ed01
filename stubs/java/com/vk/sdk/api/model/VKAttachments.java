// Stand-in for the VK SDK's com.vk.sdk.api.model.VKAttachments: the list of attachments of a wall post.
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKAttachments extends ArrayList<VKAttachments.VKApiAttachment> {

    /** What can be attached: VKApiLink, VKApiPhoto. */
    public abstract static class VKApiAttachment {
    }

    public VKAttachments() {
    }
}
