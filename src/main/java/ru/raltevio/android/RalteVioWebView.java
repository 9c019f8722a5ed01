package ru.raltevio.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an image banner as a one-image page, or loads an html banner's page. The first load result
 * (page finished or error) goes to the RalteVioImageListener; a tap goes to the RalteVioView.
 */
class RalteVioWebView extends WebView {

    private final RalteVioView mRalteVioView;
    private final RalteVioImageListener mImageListener;
    // A failed load still ends with onPageFinished, so only the first result is reported.
    private boolean mReported = false;

    RalteVioWebView(Context context, RalteVioView ralteVioView, RalteVioImageListener imageListener) {
        super(context);
        mRalteVioView = ralteVioView;
        mImageListener = imageListener;
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mReported) {
                    mReported = true;
                    mImageListener.onImageLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!mReported) {
                    mReported = true;
                    mImageListener.onImageFailed();
                }
            }
        });
    }

    void showBanner(RalteVioData data) {
        if (RalteVioData.TYPE_HTML.equals(data.type)) {
            loadUrl(data.src);
        } else {
            final String page = "<html><body style=\"margin:0;padding:0\"><img src=\""
                    + TextUtils.htmlEncode(data.src == null ? "" : data.src)
                    + "\" style=\"width:100%;height:100%\"></body></html>";
            loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP)
            performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        mRalteVioView.onBannerClicked();
        return true;
    }
}
