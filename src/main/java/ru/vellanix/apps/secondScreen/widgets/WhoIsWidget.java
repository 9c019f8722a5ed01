/*
 * Builds a "who is it" widget from server JSON. The "title" in its "content" object becomes the
 * person's name, alongside the description, "more" text and images.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	"Who is it?" widget 
 */
public class WhoIsWidget extends BaseWidget {
	private static final String TAG = "WhoIsWidget";
	private String mName;
	private String mDescription;
	private String mMore;
	private BaseImage[] mImages;
	
	public WhoIsWidget(JSONObject json) {
		super(json);
		setType(WidgetType.WhoIs);
		parseJson(json);
	}
		
	private void parseJson(JSONObject json) {
		try {
			// A missing "content" throws, gets logged and leaves all fields null. A failure later
			// on keeps the fields read before it.
			JSONObject content = json.getJSONObject("content");
			if (content.has("title")) {
				// The JSON key is "title", but here it is stored and exposed as the name.
				mName = content.getString("title");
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

	public String getName() {
		return mName;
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
