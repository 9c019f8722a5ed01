package ru.raltevio.android;

/**
 * A banner: its type ("image" or "html"), the image or page URL, the click URL, and the pixel and
 * close control URLs. Any other type, or no banner element at all, means there is no banner.
 */
class RalteVioData {

    static final String TYPE_IMAGE = "image";
    static final String TYPE_HTML = "html";

    String type;
    String src;
    String click;
    String pixel;
    String close;

    boolean isNoBanner() {
        return !TYPE_IMAGE.equals(type) && !TYPE_HTML.equals(type);
    }
}
