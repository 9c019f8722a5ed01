/*
 * Holds a user's id, name and up to three avatar URLs taken from a JSON object; fromJSONObject is
 * the only place the fields are set, and avatars stay null when their keys are absent.
 */
package ru.vellanix.apps.secondScreen.Auth;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VideomoreUser {
    private String mId;
    private String mName;
    private String mSmallAvatar;
    private String mNormalAvatar;
    private String mLargeAvatar;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSmallAvatar() {
        return mSmallAvatar;
    }

    public String getNormalAvatar() {
        return mNormalAvatar;
    }

    public String getLargeAvatar() {
        return mLargeAvatar;
    }

    /**
     * Returns null when parsing fails: getString throws JSONException for a missing id or name,
     * which is logged before the result is cleared. Avatar keys are read only when present.
     */
    public static VideomoreUser fromJSONObject(JSONObject json) {
        if (!json.has("id") && json.has("name"))
            return null;

        VideomoreUser u;
        try {
            u = new VideomoreUser();
            u.mId = json.getString("id");
            u.mName = json.getString("name");
            if (json.has("small_avatar_url"))
                u.mSmallAvatar = json.getString("small_avatar_url");
            if (json.has("normal_avatar_url"))
                u.mNormalAvatar = json.getString("normal_avatar_url");
            if (json.has("large_avatar_url"))
                u.mLargeAvatar = json.getString("large_avatar_url");
        } catch (JSONException e) {
            Log.w("VideomoreUser.fromJSONObject", "" + e);
            u = null;
        }

        return u;
    }
}
