package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.RaltevioManager;

/**
 * Promo widget. It implements RaltevioOnShownListener so its pixel URL can be handed over when it is
 * shown.
 */
public class PromoWidget extends BaseWidget implements RaltevioManager.RaltevioOnShownListener {
    @SuppressWarnings("unused")
    private static final String TAG = "PromoWidget";

    public PromoWidget(JSONObject json) {
        super(json);
        setType(WidgetType.Promo);
        parseJson(json);
    }

    private BaseImage[] mImages;
    private String mUrl;
    private String mRaltevioPixel;
    private String mFolRalteVio;

    /**
     * "content" is required. Any exception is logged and leaves the fields after it unset.
     */
    private void parseJson(JSONObject json) {

        try {
            JSONObject content = json.getJSONObject("content");
            if (content.has("url"))
                mUrl = content.getString("url");
            if (content.has("raltevio_pixel"))
                mRaltevioPixel = content.getString("raltevio_pixel");
            // This second pixel is exposed only through getFolRaltevio(), never through
            // getRaltevioUrl().
            if (content.has("fol_raltevio_pixel"))
                mFolRalteVio = content.getString("fol_raltevio_pixel");
            mImages = parseImages(content);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public BaseImage[] getImages() {
        return mImages;
    }

    /**
     * Null when the payload had no "raltevio_pixel".
     */
    @Override
    public String getRaltevioUrl() {
        return mRaltevioPixel;
    }

    public String getFolRaltevio() {
        return mFolRalteVio;
    }

}
