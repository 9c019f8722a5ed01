/*
 * Builds an image widget from JSON: after BaseWidget reads the common fields, the type is set and
 * the images in "content" are stored as returned by parseImages.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageWidget extends BaseWidget {

    @SuppressWarnings("unused")
    private static final String TAG = "ImageWidget";

    public ImageWidget(JSONObject json) {
        super(json);
        setType(WidgetType.Image);
        parseJson(json);
    }

    private BaseImage[] mImages;

    /**
     * Any exception is logged; a missing "content" object leaves mImages null.
     */
    private void parseJson(JSONObject json) {
        try {
            JSONObject content = json.getJSONObject("content");
            mImages = parseImages(content);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public BaseImage[] getImages() {
        return mImages;
    }
}
