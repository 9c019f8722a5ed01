// Stand-in for the VK SDK's com.vk.sdk.api.model.VKPhotoArray: the photos of an upload answer.
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKPhotoArray extends ArrayList<VKApiPhoto> {
}
