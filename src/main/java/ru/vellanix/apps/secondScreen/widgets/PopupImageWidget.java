/*
 * Builds a widget with a title, a description, inline images and a separate set of popup images,
 * all read from the "content" object. The getters return the stored arrays and strings directly.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupImageWidget extends BaseWidget {
    @SuppressWarnings("unused")
    private static final String TAG = "PopupImageWidget";

    public PopupImageWidget(JSONObject json) {
        super(json);
        setType(WidgetType.PopupImage);
        parseJson(json);
    }

    private String mTitle;
    private String mDescription;
    private BaseImage[] mImages;
    private BaseImage[] mPopupImages;

    private void parseJson(JSONObject json) {
        try {
            JSONObject content = json.getJSONObject("content");
            if (content.has("title"))
                mTitle = content.getString("title");
            if (content.has("description"))
                mDescription = content.getString("description");
            // An empty "popup_image_url" array leaves mPopupImages null rather than empty, and the
            // loop is skipped.
            if (content.has("popup_image_url")) {
                JSONArray popups = content.getJSONArray("popup_image_url");
                int length = popups.length();
                if (length > 0)
                    mPopupImages = new BaseImage[length];
                for (int i = 0; i < length; i++) {
                    // If an entry is not a JSON object, the exception ends parsing here: the
                    // partly filled array stays assigned and mImages is never read.
                    mPopupImages[i] = new BaseImage(popups.getJSONObject(i));
                }
            }
            // Read last, so any earlier failure leaves mImages null.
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

    public BaseImage[] getImages() {
        return mImages;
    }

    public BaseImage[] getPopupImages() {
        return mPopupImages;
    }



}
