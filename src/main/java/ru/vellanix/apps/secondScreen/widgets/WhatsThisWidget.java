/*
 * Builds a "what is it" widget from server JSON, copying the title, description, "more" text and
 * images from its "content" object into fields read by getters.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	"What is it?" widget 
 */
public class WhatsThisWidget extends BaseWidget {
	private static final String TAG = "WhatsThisWidget";
	private String mTitle;
	private String mDescription;
	private String mMore;
	private BaseImage[] mImages;
	
	public WhatsThisWidget(JSONObject json) {
		super(json);
		setType(WidgetType.WhatsThis);
		parseJson(json);
	}
		
	private void parseJson(JSONObject json) {
		try {
			// "content" is required. If it is absent, getJSONObject throws, the error is logged
			// and every field stays null. Any other exception is also only logged, which keeps the
			// fields already read.
			JSONObject content = json.getJSONObject("content");
			if (content.has("title")) {
				mTitle = content.getString("title");
			}
			if (content.has("description")) {
				mDescription = content.getString("description");
			}
			if (content.has("more")) {
				mMore = content.getString("more");
			}
			mImages = BaseWidget.parseImages(content);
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
