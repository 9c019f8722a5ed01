// Stand-in for the VK SDK's com.vk.sdk.api.VKResponse: the answer to a VKRequest.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public VKRequest request;
    public Object parsedModel;
    public JSONObject json;
}
