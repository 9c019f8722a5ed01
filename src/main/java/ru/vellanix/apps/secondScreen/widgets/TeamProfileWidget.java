/*
 * Builds a team-profile widget from "content": optional title, description, extra "more" text and
 * images, returned unchanged by the getters.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamProfileWidget extends BaseWidget {
    @SuppressWarnings("unused")
    private static final String TAG = "TeamProfileWidget";
    private String mTitle;
    private String mDescription;
    private String mMore;
    private BaseImage[] mImages;

    public TeamProfileWidget(JSONObject json) {
        super(json);
        setType(WidgetType.TeamProfile);
        parseJson(json);
    }

    /**
     * Any exception is logged and ends parsing; a missing "content" object leaves all fields null,
     * and images are read last, so any earlier failure leaves them null too.
     */
    private void parseJson(JSONObject json) {
        try {
            JSONObject content = json.getJSONObject("content");
            if (content.has("title"))
                mTitle = content.getString("title");
            if (content.has("description"))
                mDescription = content.getString("description");
            if (content.has("more"))
                mMore = content.getString("more");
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

    public String getDescription() {
        return mDescription;
    }

    public String getMore() {
        return mMore;
    }

    public BaseImage[] getImages() {
        return mImages;
    }

}
