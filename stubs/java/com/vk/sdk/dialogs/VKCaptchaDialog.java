// Stand-in for the VK SDK's com.vk.sdk.dialogs.VKCaptchaDialog: tells the user a captcha was asked for.
package com.vk.sdk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

/** The stand-in SDK never asks for a captcha; if one is reported, it is only shown. */
public class VKCaptchaDialog {
    private final VKError error;

    public VKCaptchaDialog(VKError error) {
        this.error = error;
    }

    public void show() {
        Activity activity = VKUIHelper.getTopActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("VK")
                .setMessage("Captcha required (error " + error.errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
