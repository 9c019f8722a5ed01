/*
 * Holds a video advertising widget's description, video address, click URL and preview images,
 * read from an optional "content" object. The base constructor parses the shared fields, then the
 * type is set and the content is parsed. Keys that are absent leave their getters returning null.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.RaltevioManager;

/**
 * Video advertising widget. getRaltevioUrl gives RaltevioManager the pixel URL taken from "raltevio_pixel".
 */
public class AdvVideoWidget extends BaseWidget implements RaltevioManager.RaltevioOnShownListener {

    private static final String TAG = "AdvVideoWidget";

    private BaseImage[] mImages;
    private String mDescription;
    private String mVideoUrl;
    private String mAdvUrl;
    private String mRaltevioPixel;

    public AdvVideoWidget(JSONObject json) {
        super(json);
        setType(WidgetType.AdvVideo);
        parseJson(json);
    }

    /**
     * A missing "content" leaves every field null without logging. A JSONException is logged and
     * halts parsing at the failing key.
     */
    private void parseJson(JSONObject json) {
        try {
            if (json.has("content")) {
                JSONObject contentJSON = json.getJSONObject("content");

                // Read first, so a malformed entry in "images_urls" skips the description, the two
                // URLs and the pixel.
                mImages = parseImages(contentJSON);
                if (contentJSON.has("description")) {
                    mDescription = contentJSON.getString("description");
                }
                if (contentJSON.has("video_url")) {
                    // "video_url" is the clip to play, while "url" below becomes getAdvUrl, the
                    // advertiser's link.
                    mVideoUrl = contentJSON.getString("video_url");
                }
                if (contentJSON.has("url")) {
                    mAdvUrl = contentJSON.getString("url");
                }
                if (contentJSON.has("raltevio_pixel")) {
                    mRaltevioPixel = contentJSON.getString("raltevio_pixel");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public String getDescription() {
        return mDescription;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public BaseImage[] getImages() {
        return mImages;
    }

    public String getAdvUrl() {
        return mAdvUrl;
    }

    @Override
    public String getRaltevioUrl() {
        return mRaltevioPixel;
    }
}
