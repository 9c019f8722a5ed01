/*
 * Builds a social widget from "content": title, text, link and images, each optional. The getters
 * return the stored values unchanged.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialWidget extends BaseWidget {
    @SuppressWarnings("unused")
    private static final String TAG = "SocialWidget";
    private String mTitle;
    private String mText;
    private String mUrl;
    private BaseImage[] mImages;

    public SocialWidget(JSONObject json) {
        super(json);
        setType(WidgetType.Social);
        parseJson(json);
    }

    /**
     * Any exception is logged; a missing "content" object leaves every field null, and a failure
     * partway keeps the fields already read.
     */
    private void parseJson(JSONObject json) {
        try {
            JSONObject content = json.getJSONObject("content");
            if (content.has("title"))
                mTitle = content.getString("title");
            if (content.has("description"))
                mText = content.getString("description");
            if (content.has("url"))
                mUrl = content.getString("url");
            mImages = parseImages(content);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getUrl() {
        return mUrl;
    }

    public BaseImage[] getImages() {
        return mImages;
    }
}
