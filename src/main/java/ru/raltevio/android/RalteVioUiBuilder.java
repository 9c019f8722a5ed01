/*
 * Static helpers that build the banner's child views and place them during measure and layout. The
 * layout params are built once as shared constants. The close button is a pressed/normal state
 * drawable taken from the app's image loader, falling back to bundled drawables when a key has no
 * image. resolveScale turns the percent scale into a factor that fits the measure specs. The
 * layout methods position a child by its measured size, so they must run after that child has been
 * measured.
 */
package ru.raltevio.android;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.helpers.loader.Utils;

class RalteVioUiBuilder {

    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = "RalteVioUiBuilder";

    /**
     * Built once at class load and shared by every caller that uses the same instance.
     */
    static final RelativeLayout.LayoutParams CLOSE_BTN_LAYOUT_PARAMS = buildCloseButtonLayoutParams();
    static final RelativeLayout.LayoutParams TIMEOUT_LINE_LAYOUT_PARAMS = buildTimeoutLineLayoutParams();
    // Semi-transparent red
    static final int PINK_CLOSE_BTN_COLOR = 0x99FF0000;
    

    private static RelativeLayout.LayoutParams buildCloseButtonLayoutParams() {
        final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A negative right margin combined with ALIGN_PARENT_RIGHT puts the button's right edge
        // 220 px beyond the parent's right edge.
        rlp.rightMargin = -220;
        rlp.alignWithParent = true;
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return rlp;
    }

    private static RelativeLayout.LayoutParams buildTimeoutLineLayoutParams() {
        final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return rlp;
    }

    static TextView buildTimeoutLine(Context context) {
        final TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        tv.setLines(1);
        // One line only, shortened in the middle when the text is too long.
        tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        return tv;
    }

    static ImageView buildCloseBtn(Context context, int bkgResource) {

    	Drawable drw = MolodezhkaApplication.imgLoader.getDrawableByKey(Utils.JsonTag.AdvertisingIcoClose);
    	Drawable drwActive = MolodezhkaApplication.imgLoader.getDrawableByKey(Utils.JsonTag.AdvertisingIcoCloseActive);
    	StateListDrawable states = new StateListDrawable();
    	// The pressed state must be added before the empty catch-all state, because
    	// StateListDrawable uses the first state that matches.
    	states.addState(new int[] {android.R.attr.state_pressed}, 
    	     (drwActive != null) ? drwActive : context.getResources().getDrawable(R.drawable.btn_close_active));
    	states.addState(new int[] { }, 
    	     (drw != null) ? drw : context.getResources().getDrawable(R.drawable.btn_close));
    	
        final ImageView button = new ImageView(context);
        button.setImageDrawable(states);
        return button;
    }
    
    static void setCloseButtonResource(final Button button, int bkgResource) {
        // A value of 0 or less means no image: the button shows a text X on semi-transparent red.
        // setBackgroundColor runs after the resource has been cleared.
        if (bkgResource <= 0) {
            button.setBackgroundResource(0);
            button.setText("X");
            button.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            button.setPadding(14, 4, 14, 8);
            button.setBackgroundColor(PINK_CLOSE_BTN_COLOR);
        } else {
            button.setBackgroundResource(bkgResource);
            // Clears any X left by an earlier call, so only the image shows.
            button.setText(null);
            button.setPadding(0, 0, 0, 0);
        }
    }

    public static ImageView buildRealCloseBtn(Context context)
    {
        return buildCloseBtn(context, 0);
    }

    static RalteVioWebView buildWebView(RalteVioView ralteVioView, Context context,
            RalteVioImageListener ralteVioImageListener, int width, int height, int scale) {

        final RalteVioWebView webView = new RalteVioWebView(context, ralteVioView, ralteVioImageListener);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // setInitialScale takes a percent, so 100 shows the page at 1:1.
        webView.setInitialScale(scale);

        return webView;
    }

    static float resolveScale(int widthMeasureSpec, int heightMeasureSpec, int bannerWidth,
            int bannerHeight, int scale) {
        // Overload that reserves no height for a timeout line.
        return resolveScale(widthMeasureSpec, heightMeasureSpec, bannerWidth,
                bannerHeight, 0, scale);
    }

    static float resolveScale(int widthMeasureSpec, int heightMeasureSpec, int bannerWidth,
            int bannerHeight, int timeOutLineHeight, int scale) {

        // Example: banner 320x80, scale 100, width spec AT_MOST 300, height unspecified. Then
        // w=320 and h=80, rw=300 and rh=80, scaleWidth=0.9375 and scaleHeight=1.0, so max=0.9375.
        // minScale of 1.0 exceeds it, so 0.9375 is returned.
        final int w = bannerWidth * scale / 100;
        final int h = bannerHeight * scale / 100;

        final int rw = View.resolveSize(w, widthMeasureSpec);
        // The timeout line's height is subtracted from the resolved height, so the banner fits in
        // what is left.
        final int rh = View.resolveSize(h, heightMeasureSpec) - timeOutLineHeight;

        final float scaleWidth = (float) rw / (float) bannerWidth;
        final float scaleHeight = (float) rh / (float) bannerHeight;
        final float max = Math.min(scaleWidth, scaleHeight);

        final float minScale = scale / 100.f;
        // Returns the smaller of the requested factor and the largest factor that fits, so the
        // result never exceeds scale/100.
        return minScale > max ? max : minScale;
    }

    static void layoutCornered(View child, int right, int bottom) {
        // An edge of 0 puts the child at the origin on that axis. Otherwise the child's far edge
        // is aligned to the given coordinate, so width 50 with right 300 gives left 250.
        if (right < 0 || bottom < 0)
            throw new IllegalArgumentException("Arguments must be non-negative");
        final int width = child.getMeasuredWidth();
        final int height = child.getMeasuredHeight();
        final int ctlLeft = (right == 0) ? 0 : right - width;
        final int ctlTop = (bottom == 0) ? 0 : bottom - height;
        final int ctlRight = ctlLeft + width;
        final int ctlBottom = ctlTop + height;
        child.layout(ctlLeft, ctlTop, ctlRight, ctlBottom);
    }

    static void layoutCentered(View child, int cx, int cy) {
        layoutCentered(child, cx, cy, 0, 0);
    }

    /**
     * dx and dy shift the centred box. Integer halving means an odd size leans right: width 51 at
     * cx 100 spans 75 to 126.
     */
    static void layoutCentered(View child, int cx, int cy, int dx, int dy) {
        final int width = child.getMeasuredWidth();
        final int height = child.getMeasuredHeight();
        final int left = cx - width / 2 + dx;
        final int top = cy - height / 2 + dy;
        child.layout(left, top, left + width, top + height);
    }

    /**
     * Places the measured size unchanged, with x and y as the top-left corner.
     */
    static void layoutAt(View view, int x, int y) {
        final int width = view.getMeasuredWidth();
        final int height = view.getMeasuredHeight();
        view.layout(x, y , x + width, y + height);
    }
}
