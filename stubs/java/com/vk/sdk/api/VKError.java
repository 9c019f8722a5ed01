// Stand-in for the VK SDK's com.vk.sdk.api.VKError: an error with its code (-102: cancelled by the user).
package com.vk.sdk.api;

public class VKError {
    public int errorCode;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
