/*
 * Builds a text-only widget from "content" with optional title, description and extra "more" text;
 * the getters return them unchanged.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TextWidget extends BaseWidget {
    @SuppressWarnings("unused")
    private static final String TAG = "TextWidget";
    private String mTitle;
    private String mDescription;
    private String mMore;

    public TextWidget(JSONObject json) {
        super(json);
        setType(WidgetType.Text);
        parseJson(json);
    }

    /**
     * Any exception is logged; a missing "content" object leaves all three fields null, and each
     * field is set only when its key is present.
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

}
