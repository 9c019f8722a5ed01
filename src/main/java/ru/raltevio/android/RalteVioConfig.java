/*
 * Holds a banner view's settings with their defaults and fills them from the attributes of an XML
 * layout tag. parseAttributes walks the attribute list once and matches each name against known
 * keys, overwriting the matching field. Most reads pass the field's current value as the fallback,
 * so a value that can't be read as the expected type leaves the field as it was. Names that match
 * no key, including the three dialog keys, change nothing. A malformed ad_url stops parsing with a
 * RuntimeException.
 */
package ru.raltevio.android;

import android.util.AttributeSet;

import java.net.URI;
import java.net.URISyntaxException;

class RalteVioConfig {

    private static final boolean LOCAL_LOG = false;
    private static final String TAG = "RalteVioConfig";
    static final int DEFAULT_BANNER_WIDTH = 320;
    static final int DEFAULT_BANNER_HEIGHT = 80;
    static final int DEFAULT_BKG_COLOR = 0;
    public static final float MAX_SCALE = 1.65f;


    /**
     * Stays null when ad_url is absent or empty, because an empty value is skipped rather than
     * parsed into an empty URI.
     */
    URI mRalteVioXmlUri = null;
    boolean isFullscreen = false;
    boolean useCaching = true;
    boolean showProgressBar = true;
    boolean needToShowConfirmation = true;
    boolean useFlash = true;
    boolean useAnimatedGif = true;

    /**
     * Percent of the banner's own size, so 100 draws it at banner width and height. It is turned
     * into a factor in RalteVioUiBuilder.resolveScale.
     */
    int scale = 100; // %
    int bannerWidth = DEFAULT_BANNER_WIDTH;
    int bannerHeight = DEFAULT_BANNER_HEIGHT;
    int expandedWidth = 240;
    int expandedHeight = 400;
    int bkgColor = DEFAULT_BKG_COLOR;
    int bkgResource = 0;
    int barColor = 0;
    int closeBtnResource = 0;
    String confirmMessageText = "Open Browser?";
    String confirmPositiveText = "Yes";
    String confirmNegativeText = "No";
    /**
     * A nonzero id here is set instead of the matching text field when the dialog attribute names
     * a resource; the text field then keeps its default.
     */
    int confirmMessageRes = 0;
    int confirmPositiveRes = 0;
    int confirmNegativeRes = 0;
    boolean manualLoading = false;
    // Loading timeout in ms. 0 for unlimited
    int dataTimeout = 10000;
    

    /**
     * Instance shortcut that fills this object through the static form.
     */
    void parseAttributes(AttributeSet attrs) {
        parseAttributes(this, attrs);
    }

    /**
     * A null attrs leaves every field unchanged, so the object keeps its defaults.
     */
    static void parseAttributes(RalteVioConfig config, AttributeSet attrs) {
        if (attrs != null) {
            final int count = attrs.getAttributeCount();
            for (int i = 0; i < count; i++) {
                final String name = attrs.getAttributeName(i);
                final String value = attrs.getAttributeValue(i);

                if ("ad_url".equals(name)) {
                    try {
                        if (value.length() > 0)
                            config.mRalteVioXmlUri = new URI(value);
                    } catch (URISyntaxException e) {
                        final String msg = "Bad url in ad_url attribute:" + value;
                        // The unchecked exception ends the loop, so attributes listed after a bad
                        // ad_url are never applied.
                        throw new RuntimeException(msg, e);
                    }
                } else if ("scale".equals(name)) {
                    // Unlike the other numeric keys, an unreadable scale falls back to 100 rather
                    // than to the field's current value.
                    config.scale = attrs.getAttributeIntValue(i, 100);
                } else if ("caching".equals(name)) {
                    config.useCaching = attrs.getAttributeBooleanValue(i, config.useCaching);
                } else if ("data_timeout".equals(name)) {
                    config.dataTimeout = attrs.getAttributeUnsignedIntValue(i, config.dataTimeout);
                } else if ("auto_loading".equals(name)) {
                    // The attribute states auto loading and the field stores the opposite:
                    // auto_loading=true gives manualLoading=false. The fallback is inverted too,
                    // so an unreadable value keeps manualLoading as it was.
                    config.manualLoading = !attrs.getAttributeBooleanValue(i, !config.manualLoading);
                } else if ("use_flash".equals(name)) {
                    config.useFlash = attrs.getAttributeBooleanValue(i, config.useFlash);
                } else if ("use_anim_gif".equals(name)) {
                    config.useAnimatedGif = attrs.getAttributeBooleanValue(i, config.useAnimatedGif);
                } else if ("fullscreen".equals(name)) {
                    config.isFullscreen = attrs.getAttributeBooleanValue(i, config.isFullscreen);
                } else if ("progressbar".equals(name)) {
                    config.showProgressBar = attrs.getAttributeBooleanValue(i, config.showProgressBar);
                } else if ("banner_width".equals(name)) {
                    config.bannerWidth = attrs.getAttributeIntValue(i, config.bannerWidth);
                } else if ("banner_height".equals(name)) {
                    config.bannerHeight = attrs.getAttributeIntValue(i, config.bannerHeight);
                } else if ("expanded_width".equals(name)) {
                    config.expandedWidth = attrs.getAttributeIntValue(i, config.expandedWidth);
                } else if ("expanded_height".equals(name)) {
                    config.expandedHeight = attrs.getAttributeIntValue(i, config.expandedHeight);
                } else if ("background".equals(name)) {
                    // The same attribute is read twice, once as a resource id and once as an
                    // unsigned integer colour. Each read falls back to its own field's current
                    // value.
                    config.bkgResource = attrs.getAttributeResourceValue(i, config.bkgResource);
                    config.bkgColor = attrs.getAttributeUnsignedIntValue(i, config.bkgColor);
                } else if ("bar_background".equals(name)) {
                    config.barColor = attrs.getAttributeResourceValue(i, config.barColor);
                } else if ("close_btn_bkg".equals(name)) {
                    config.closeBtnResource = attrs.getAttributeResourceValue(i, config.closeBtnResource);
                } else {
                    // For any other name a resource id is looked up first. A result of 0 means the
                    // value is plain text, and that text is stored as the dialog string; otherwise
                    // only the id is stored.
                    final int res = attrs.getAttributeResourceValue(i, 0);
                    if ("dialog_text".equals(name)) {
                        if (res == 0) {
                            config.confirmMessageText = value;
                        } else {
                            config.confirmMessageRes = res;
                        }
                    } else if ("dialog_yes".equals(name)) {
                        if (res == 0) {
                            config.confirmPositiveText = value;
                        } else {
                            config.confirmPositiveRes = res;
                        }
                    } else if ("dialog_no".equals(name)) {
                        if (res == 0) {
                            config.confirmNegativeText = value;
                        } else {
                            config.confirmNegativeRes = res;
                        }
                    }
                }
            }
        }
    }
}
