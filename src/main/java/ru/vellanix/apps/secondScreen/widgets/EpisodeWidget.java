/*
 * Describes the current episode without server data: both constructors give BaseWidget an empty
 * object and set time and id to -1. One builds the title and description from string resources;
 * the other keeps them null and only takes an image from the JSON.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

import sts.molodezhka.R;

public class EpisodeWidget extends BaseWidget {

    private String mTitle;
    private String mDescription;
    private BaseImage mImage;

    public EpisodeWidget(Context context, int seria, int season) {
        super(new JSONObject());
        setType(WidgetType.Episode);
        setTime(-1L);
        setId(-1L);

        Resources res = context.getResources();
        mTitle = res.getString(R.string.current_series_title);
        // Every "series_num" and "season_num" in the template is replaced, so seria 5 and season 2
        // put 5 and 2 in those places.
        mTitle = mTitle.replace("series_num", "" + seria).replace("season_num", "" + season);
        mDescription = res.getString(R.string.current_series_description);
    }

    public EpisodeWidget(JSONObject json) {
        super(new JSONObject());
        setType(WidgetType.Episode);
        setTime(-1L);
        setId(-1L);

        attachImageIfExist(json);
    }

    /**
     * Can be called again later; a missing "content" object leaves the current image unchanged.
     */
    public void attachImageIfExist(JSONObject json){
        try {
            JSONObject content = json.getJSONObject("content");
            BaseImage[] images = BaseWidget.parseImages(content);
            if (images != null && images.length > 0) {
                mImage = images[0];
            }
        } catch (JSONException ex) {
            // no image
        }
    }

    public BaseImage getCustomImage() {
        return mImage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
