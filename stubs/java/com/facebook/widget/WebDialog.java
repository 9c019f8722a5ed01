// Stand-in for Facebook SDK 3's com.facebook.widget.WebDialog: the feed dialog as a plain OK/Cancel AlertDialog.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Shows what would be posted. OK: the listener gets a Bundle with a "post_id" (counted) and no
 * error. Cancel or Back: the listener gets a FacebookOperationCanceledException.
 */
public class WebDialog extends AlertDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static int postCount;

    private final OnCompleteListener listener;
    private boolean answered;

    WebDialog(Context context, Bundle params, OnCompleteListener listener) {
        super(context);
        this.listener = listener;
        setTitle("Facebook");
        setMessage(describe(params));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer(true);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer(false);
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                answer(false);
            }
        });
    }

    private static String describe(Bundle params) {
        StringBuilder text = new StringBuilder("Post to your wall?");
        if (params != null) {
            for (String key : new String[] {"name", "description", "link"}) {
                String value = params.getString(key);
                if (value != null && value.length() > 0) {
                    text.append("\n\n").append(value);
                }
            }
        }
        return text.toString();
    }

    private void answer(boolean ok) {
        if (answered) {
            return;
        }
        answered = true;
        if (listener == null) {
            return;
        }
        if (ok) {
            Bundle values = new Bundle();
            values.putString("post_id", String.valueOf(++postCount));
            listener.onComplete(values, null);
        } else {
            listener.onComplete(null, new FacebookOperationCanceledException("cancelled by the user"));
        }
    }

    public static class FeedDialogBuilder {

        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, params, listener);
        }
    }
}
