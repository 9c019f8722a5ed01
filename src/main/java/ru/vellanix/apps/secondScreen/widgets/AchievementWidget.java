/*
 * Holds an achievement's title, description and images, read from the "content" object of its
 * JSON. Only the first image is exposed. The base constructor parses the shared fields, then the
 * type is set and the content is parsed.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementWidget extends BaseWidget {

    private final static String TAG = "AchievementWidget";

    private BaseImage[] mImages;
    private String mTitle;
    private String mDescription;

    public AchievementWidget(JSONObject json) {
        super(json);
        setType(WidgetType.Achievement);
        parseJson(json);
    }

    /**
     * A missing "content", or any JSONException, is logged and leaves every field not yet read as
     * null.
     */
    private void parseJson(JSONObject json) {
        try {
            JSONObject contentJSON = json.getJSONObject("content");

            if (contentJSON.has("message")) {
                mDescription = contentJSON.getString("message");
            }
            if (contentJSON.has("title")) {
                mTitle = contentJSON.getString("title");
            }
            // Images are parsed before "description", so a failure in the image list also skips
            // the description.
            mImages = parseImages(contentJSON);
            // Overrides any "message" value read above, so "message" is used only when
            // "description" is absent.
            if (contentJSON.has("description")) {
                mDescription = contentJSON.getString("description");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public String getDescription() {
        // Falls back to the title, so a widget with neither "message" nor "description" still
        // shows text.
        return mDescription == null ? mTitle : mDescription;
    }

    public String getTitle() {
        return mTitle;
    }

    public BaseImage getImage() {
        return mImages == null || mImages.length <= 0 ? null : mImages[0];
    }
}
