/*
 * Holds one achievement read from a JSON object: id, title, message, required score, and images
 * for the inactive and active states, each taken only when its key is present. It has no base
 * class, and its two images are parsed by BaseWidget.BaseImage.parseAchievementImage.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAchievement {
    private static final String TAG = "ProfileAchievement";
    private long mId;
    private String mTitle;
    private String mMessage;
    private BaseWidget.BaseImage mInactiveImage;
    private BaseWidget.BaseImage mActiveImage;
    private int mRequiredScores;

    public ProfileAchievement(JSONObject json) {
        // A JSONException is logged and ends parsing, leaving later fields at 0 or null.
        try {
            if (json.has("id")) {
                mId = json.getLong("id");
            }
            if (json.has("title")) {
                mTitle = json.getString("title");
            }
            if (json.has("message")) {
                mMessage = json.getString("message");
            }
            if (json.has("inactive_image")) {
                mInactiveImage = BaseWidget.BaseImage.parseAchievementImage(json.getJSONObject("inactive_image"));
            }
            if (json.has("active_image")) {
                mActiveImage = BaseWidget.BaseImage.parseAchievementImage(json.getJSONObject("active_image"));
            }
            if (json.has("require_score")) {
                // With no "require_score" key the requirement stays 0.
                mRequiredScores = json.getInt("require_score");
            }
        } catch (JSONException e) {
            // Concatenating with "" turns a null exception message into the text "null" before
            // logging.
            Log.e(TAG, "" + e.getMessage());
        }
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public BaseWidget.BaseImage getInactiveImage() {
        return mInactiveImage;
    }

    public BaseWidget.BaseImage getActiveImage() {
        return mActiveImage;
    }

    public int getRequiredScores() {
        return mRequiredScores;
    }
}
