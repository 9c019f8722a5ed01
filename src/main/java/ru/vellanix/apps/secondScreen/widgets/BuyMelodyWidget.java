/*
 * Builds a melody-purchase widget from a server JSON object. The constructor lets BaseWidget read
 * the common part, fixes the type to BuyMelody, then parseJson copies optional fields from the
 * nested "content" object into fields that the getters return unchanged. Each field stays null
 * when its key is absent or when parsing stops before reaching it.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.RaltevioManager;

/**
 * Widget offering a melody purchase. It implements RaltevioOnShownListener so its pixel URL can be
 * handed over when it is shown.
 */
public class BuyMelodyWidget extends BaseWidget implements RaltevioManager.RaltevioOnShownListener {
    @SuppressWarnings("unused")
    private static final String TAG = "BuyMelodyWidget";

    public BuyMelodyWidget(JSONObject json) {
        super(json);
        setType(WidgetType.BuyMelody);
        parseJson(json);

    }

    private String mTitle;
    private String mDescription;
    private String mLink;
    private BaseImage mImage;
    private String mRaltevioPixel;

    /**
     * Any exception is logged and swallowed, so a missing "content" object leaves all fields null,
     * and a failure partway keeps the fields already set. The pixel is read last, so it is lost if
     * anything before it throws.
     */
    private void parseJson(JSONObject json) {
        try {
            JSONObject content = json.getJSONObject("content");
            if (content.has("title"))
                mTitle = content.getString("title");
            if (content.has("description"))
                mDescription = content.getString("description");
            if (content.has("url_playmusic")) {
                mLink = content.getString("url_playmusic");
            }
            // Only the first image is kept; a null or empty result leaves mImage null.
            BaseImage[] images = parseImages(content);
            if (images != null && images.length > 0) {
                mImage = images[0];
            }
            if (content.has("raltevio_pixel")) {
                mRaltevioPixel = content.getString("raltevio_pixel");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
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

    public BaseImage getImage() {
        return mImage;
    }

    /**
     * Null when the payload had no "raltevio_pixel".
     */
    @Override
    public String getRaltevioUrl() {
        return mRaltevioPixel;
    }

}
