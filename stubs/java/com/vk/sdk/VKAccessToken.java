// Stand-in for the VK SDK's com.vk.sdk.VKAccessToken: the token of a signed-in user.
package com.vk.sdk;

public class VKAccessToken {
    public String userId;
}
