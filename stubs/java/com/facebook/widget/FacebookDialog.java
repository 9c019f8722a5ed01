// Stand-in for Facebook SDK 3's com.facebook.widget.FacebookDialog: the native share dialog, absent here (no Facebook app).
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** Callers check canPresentShareDialog first; it is false, so they use WebDialog instead. */
public class FacebookDialog {

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
        PendingCall() {
        }
    }

    FacebookDialog() {
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    public static boolean getNativeDialogDidComplete(Bundle result) {
        return false;
    }

    /** Nothing can be shown without the app; the call is answered as failed in UiLifecycleHelper.onActivityResult. */
    public PendingCall present() {
        return new PendingCall();
    }

    public static class ShareDialogBuilder {

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setName(String name) {
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }
}
