/*
 * Builds a frame-catching widget from JSON. After BaseWidget reads the common fields, parseJson
 * reads the optional "content" object and stores the frame time relative to the widget's own time,
 * a description and the first image.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CatchFrameWidget extends BaseWidget {
    @SuppressWarnings("unused")
    private static final String TAG = "CatchFrameWidget";
    private BaseImage mImage;
    private long mFrameTime;
    private String mDescription;
    private int mTime;

    public CatchFrameWidget(JSONObject json) {
        super(json);
        setType(WidgetType.CatchFrame);
        parseJson(json);
    }

    private void parseJson(JSONObject json) {
        try {
            // Without "content" every field keeps its default of 0 or null; only JSONException is
            // caught here.
            if (json.has("content")) {
                JSONObject content = json.getJSONObject("content");
                if (content.has("frame_time")) {
                    // Stored as an offset from getTime(), so frame_time 1500 with getTime() 1200
                    // gives 300; getTime() is read after super(json) has returned, so it sees
                    // whatever the base constructor set.
                    mFrameTime = content.getLong("frame_time") - getTime();
                }
                if (content.has("description")) {
                    mDescription = content.getString("description");
                }
                if (content.has("time")) {
                    mTime = content.getInt("time");
                }
                BaseImage[] images = parseImages(content);
                if (images != null && images.length > 0) {
                    mImage = images[0];
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public BaseImage getImage() {
        return mImage;
    }

    public long getFrameTime() {
        return mFrameTime;
    }

    public String getDescription() {
        return mDescription;
    }
}
