package ru.raltevio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Starts loading its banner XML when built. When the banner content has loaded it sends the pixel
 * control and tells the shown listener. Closing it (its close button, shown in fullscreen mode),
 * no banner, or a failed load tell the hidden listener once. A tap on the banner opens its click
 * URL.
 */
public class RalteVioView extends RelativeLayout {

    private static final String TAG = "RalteVioView";

    /**
     * Returns true when the listener handled the event.
     */
    public interface OnBannerShownListener {
        boolean onBannerShown(RalteVioView view);
    }

    /**
     * Returns true when the listener handled the event; otherwise the view hides itself (GONE).
     */
    public interface OnBannerHiddenListener {
        boolean onBannerHidden(RalteVioView view);
    }

    private final RalteVioConfig mConfig = new RalteVioConfig();
    private OnBannerShownListener mShownListener;
    private OnBannerHiddenListener mHiddenListener;
    private RalteVioData mData;
    private boolean mShown = false;
    private boolean mHidden = false;

    // RalteVioDataLoader holds its callback weakly, so this field keeps it alive while the view is.
    private final RalteVioDataLoader.RalteVioDataCallback mDataCallback = new RalteVioDataLoader.RalteVioDataCallback() {
        @Override
        public void onDataReceived(RalteVioData ralteVioData) {
            showBanner(ralteVioData);
        }

        @Override
        public void onDataFailed(Throwable error) {
            Log.d(TAG, "banner loading failed: " + mConfig.mRalteVioXmlUri, error);
            notifyHidden();
        }

        @Override
        public void onNoBanner() {
            notifyHidden();
        }
    };

    private final RalteVioImageListener mImageListener = new RalteVioImageListener() {
        @Override
        public void onImageLoaded() {
            notifyShown();
        }

        @Override
        public void onImageFailed() {
            notifyHidden();
        }
    };

    /**
     * A banner of width x height pixels. A bad url throws IllegalArgumentException.
     */
    public RalteVioView(Context context, String url, int width, int height) {
        super(context);
        mConfig.bannerWidth = width;
        mConfig.bannerHeight = height;
        load(url);
    }

    /**
     * A banner that fills its parent when fullscreen. A bad url throws IllegalArgumentException.
     */
    public RalteVioView(Context context, String url, boolean fullscreen) {
        super(context);
        mConfig.isFullscreen = fullscreen;
        load(url);
    }

    public void setFullscreen(boolean fullscreen) {
        mConfig.isFullscreen = fullscreen;
    }

    public void setOnBannerShownListener(OnBannerShownListener listener) {
        mShownListener = listener;
    }

    public void setOnBannerHiddenListener(OnBannerHiddenListener listener) {
        mHiddenListener = listener;
    }

    private void load(String url) {
        mConfig.mRalteVioXmlUri = URI.create(url);
        RalteVioDataLoader.loadRalteVioData(mConfig.mRalteVioXmlUri, mDataCallback, mConfig.dataTimeout);
    }

    private void showBanner(RalteVioData data) {
        mData = data;
        final int width = mConfig.isFullscreen ? LayoutParams.MATCH_PARENT : mConfig.bannerWidth;
        final int height = mConfig.isFullscreen ? LayoutParams.MATCH_PARENT : mConfig.bannerHeight;
        final RalteVioWebView webView = RalteVioUiBuilder.buildWebView(this, getContext(),
                mImageListener, width, height, mConfig.scale);
        addView(webView);

        // In a bottom slot the host draws its own close button.
        if (mConfig.isFullscreen) {
            final ImageView closeBtn = RalteVioUiBuilder.buildCloseBtn(getContext(), mConfig.closeBtnResource);
            // Not CLOSE_BTN_LAYOUT_PARAMS: its negative right margin would put the button off screen.
            final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.addRule(ALIGN_PARENT_RIGHT);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final URI closeUri = controlUri(mData.close);
                    if (closeUri != null)
                        RalteVioDataLoader.loadCloseControl(closeUri);
                    notifyHidden();
                }
            });
            addView(closeBtn, lp);
        }

        webView.showBanner(data);
    }

    /**
     * Called by RalteVioWebView on a tap.
     */
    void onBannerClicked() {
        if (mData == null || TextUtils.isEmpty(mData.click))
            return;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mData.click));
        if (!(getContext() instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private void notifyShown() {
        if (mShown || mHidden)
            return;
        mShown = true;
        final URI pixelUri = controlUri(mData.pixel);
        if (pixelUri != null)
            RalteVioDataLoader.loadControlPixel(pixelUri);
        if (mShownListener != null)
            mShownListener.onBannerShown(this);
    }

    private void notifyHidden() {
        if (mHidden)
            return;
        mHidden = true;
        if (mHiddenListener == null || !mHiddenListener.onBannerHidden(this))
            setVisibility(View.GONE);
    }

    /**
     * Null for an empty or malformed URL, which is then not requested.
     */
    private static URI controlUri(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        try {
            return new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
