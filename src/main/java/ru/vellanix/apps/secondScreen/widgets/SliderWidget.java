/*
 * Builds a slider of images from "content" and hands out each image's pixel URL once. A per-image
 * flag array starts true, and getRaltevioUrl() returns the URL of the current page's image only
 * while its flag is set, clearing it. setFirstShown() clears the same flags, so a page marked
 * through it yields no URL later.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.RaltevioManager;

public class SliderWidget extends BaseWidget implements RaltevioManager.RaltevioOnShownListener {
    @SuppressWarnings("unused")
    private static final String TAG = "SliderWidget";
    private BaseImage[] mImages;
    private String mTitle;
    private String mDescription;
    /**
     * Starts empty, so the flag methods return false or do nothing if parsing fails before the
     * array is rebuilt.
     */
    private boolean[] mImagesFirstShown = new boolean[0];

    public SliderWidget(JSONObject json) {
        super(json);
        setType(WidgetType.Slider);
        parseJson(json);
        // The slider starts at the first page.
        currentPage = 0;
    }

    private void parseJson(JSONObject json) {

        try {
            JSONObject content = json.getJSONObject("content");
            if (content.has("title"))
                mTitle = content.getString("title");
            if (content.has("description"))
                mDescription = content.getString("description");
            mImages = parseImages(content);
            int length = mImages != null ? mImages.length : 0;
            // Same length as mImages, so the bound check on mImages in getRaltevioUrl() also
            // covers this array.
            mImagesFirstShown = new boolean[length];
            for (int i = 0; i < length; i++) {
                mImagesFirstShown[i] = true;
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

    public BaseImage[] getImages() {
        return mImages;
    }

    public void setFirstShown(int position) {
        if (mImagesFirstShown.length > position) {
            mImagesFirstShown[position] = false;
        }
    }

    public boolean isFirstShown(int position) {
        // Positions past the end read as already shown.
        return mImagesFirstShown.length > position ? mImagesFirstShown[position] : false;
    }

    private int currentPage;

    /**
     * Not range-checked here. getRaltevioUrl() checks currentPage against the image count.
     */
    public void setCurrentPage(int position) {
        this.currentPage = position;
    }

    @Override
    public String getRaltevioUrl() {
        String url = null;

        /* Если slider-виджет только показался(currentPage)
         * и его картинка currentPage не показывалась ранее(mImagesFirstShown[currentPage])*/
        if (mImages != null && mImages.length > currentPage && mImagesFirstShown[currentPage]) {
            // Cleared before returning, so a second call for the same page gives null.
            mImagesFirstShown[currentPage] = false;
            url = mImages[currentPage].getRaltevioUrl();
        }

        return url;
    }
}
