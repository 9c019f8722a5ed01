/*
 * A full-screen translucent dialog that loads an authorization page in a WebView and reports the
 * result through OnWebAuthListener. TwitterLoginClient watches navigation for the callback scheme.
 * A callback URL containing "denied" gives CANCELED, any other callback gives OK with that URL, a
 * load error gives ERROR, and the user cancelling the dialog gives CANCELED. sendAndClose always
 * dismisses before notifying. A ProgressDialog supplied by the caller is closed when a page
 * finishes or the dialog is dismissed. isDetached follows the window attach state so dismissal is
 * skipped once the window is gone.
 */
package org.ixdanix.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import sts.molodezhka.R;

public class TwitterDialog extends Dialog {
    private static final String ACCESS_DENIED_PARAM = "denied";

    private static final int THEME = android.R.style.Theme_Translucent_NoTitleBar;
    private OnWebAuthListener mAuthListener;
    private ProgressDialog mProgress;
    private WebView mWebView;
    private String mUrl;
    /**
     * Toggled by onAttachedToWindow and onDetachedFromWindow.
     */
    private boolean isDetached = false;

    /**
     * Fraction of the smaller screen side used as padding. For 720×1280, 720 × 0.0333… ≈ 24, so 24
     * px goes on each side.
     */
    private final static float PADDING_PART = 0.033333335f;

    public enum Status {
        OK,
        ERROR,
        CANCELED
    }

    public interface OnWebAuthListener {
        void onWebAuth(Status status, String callbackUrl);
    }

    private class TwitterLoginClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Closes the caller's progress dialog on the first finished page, but only while this
            // dialog is still attached.
            if (mProgress != null && !isDetached && mProgress.isShowing()) {
                mProgress.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any reported load error ends the flow with ERROR and a null URL.
            sendAndClose(Status.ERROR, null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            // Callback URLs are consumed by returning true, so the WebView never tries to load the
            // custom scheme. The "denied" check matches anywhere in the URL.
            if (url.startsWith("x-oauthflow-twitter-lonelydiner")) {
                if (url.contains(ACCESS_DENIED_PARAM)) {
                    sendAndClose(Status.CANCELED, null);
                } else {
                    sendAndClose(Status.OK, url);
                }
            } else {
                // Any other URL keeps the default WebViewClient behaviour.
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }
    }

    public TwitterDialog(Context context, OnWebAuthListener listener, String url, ProgressDialog progress) {
        super(context, THEME);
        mAuthListener = listener;
        mUrl = url;
        mProgress = progress;
    }

    /**
     * Stops the page load first. When the dialog is already detached, neither the progress dialog
     * nor the base dismiss is touched.
     */
    @Override
    public void dismiss() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
        if (!isDetached) {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            super.dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        isDetached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow() {
        isDetached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches outside the dialog do nothing, but the back key still cancels and reaches the
        // listener below.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                sendAndClose(Status.CANCELED, null);
            }
        });

        // Must come before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout container = new RelativeLayout(getContext());
        container.setGravity(Gravity.CENTER);

        container.setBackgroundColor(getContext().getResources().getColor(R.color.ss_black_with_transparency));

        WindowManager w = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The smaller side keeps the padding the same in both orientations.
        int smallestMetrix = (width < height) ? width : height;
        int padding = Math.round(smallestMetrix * PADDING_PART);

        container.setPadding(padding, padding, padding, padding);

        // The WebView exists only after onCreate, which is why dismiss checks it for null.
        mWebView = createWebView(getContext(), new TwitterLoginClient());
        mWebView.loadUrl(mUrl);
        FrameLayout fr = new FrameLayout(getContext());
        fr.addView(mWebView);
        container.addView(fr, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

    }

    private static WebView createWebView(Context context, WebViewClient client) {
        WebView webView = new WebView(context);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(client);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Password saving is turned off and JavaScript is turned on for the login page.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        return webView;
    }

    /**
     * The dialog is already closing when the listener runs. callbackUrl is non-null only for OK.
     */
    private void sendAndClose(Status status, String callbackUrl) {
        dismiss();
        if (mAuthListener != null) {
            mAuthListener.onWebAuth(status, callbackUrl);
        }
    }
}
