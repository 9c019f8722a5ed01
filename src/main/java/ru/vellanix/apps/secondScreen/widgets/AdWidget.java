/*
 * Holds an advertising widget's title, description, click URL and images, all read from an
 * optional "content" object. The base constructor handles the shared fields before the type is set
 * and the content is parsed. Every getter returns null for a key that was absent. This includes
 * getImages when "images_urls" is missing.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.RaltevioManager;

/**
 * Advertising widget. getRaltevioUrl gives RaltevioManager the pixel URL taken from "raltevio_pixel".
 */
public class AdWidget extends BaseWidget implements RaltevioManager.RaltevioOnShownListener {

    private final static String TAG = "AdWidget";

    private String mTitle;
    private String mDescription;
    private String mLink;
    private BaseImage[] mImages;
    private String mRaltevioPixel;

    public AdWidget(JSONObject json) {
        super(json);
        setType(WidgetType.Ad);
        parseJson(json);
    }

    /**
     * Unlike the achievement widget, a missing "content" is not an error here: all fields simply
     * stay null. Any JSONException is logged and stops parsing at the failing key.
     */
    private void parseJson(JSONObject json) {
        try {
            if (json.has("content")) {
                JSONObject contentJSON = json.getJSONObject("content");
                // content
                if (contentJSON.has("title")) {
                    mTitle = contentJSON.getString("title");
                }
                // Parsed before "description", "url" and "raltevio_pixel", so a malformed image
                // entry leaves those three null.
                mImages = parseImages(contentJSON);
                if (contentJSON.has("description")) {
                    mDescription = contentJSON.getString("description");
                }
                if (contentJSON.has("url")) {
                    // The widget's own click link, kept separate from the per-image "url" values
                    // inside BaseImage.
                    mLink = contentJSON.getString("url");
                }
                if (contentJSON.has("raltevio_pixel")) {
                    mRaltevioPixel = contentJSON.getString("raltevio_pixel");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLink() {
        return mLink;
    }

    public BaseImage[] getImages() {
        return mImages;
    }

    @Override
    public String getRaltevioUrl() {
        return mRaltevioPixel;
    }
}
