/*
 * Builds a video widget from server JSON by reading the optional "content" object for images, a
 * description and a video URL, all exposed through plain getters.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoWidget extends BaseWidget {
	private static final String TAG = "VideoWidget";
	
	private String mDescription;
	private BaseImage[] mImages;
	private String mVideoUrl;
	
	public VideoWidget(JSONObject jsonWidget) {
		super(jsonWidget);
		setType(WidgetType.Video);
		
		parseJson(jsonWidget);
	}
	
	private void parseJson(JSONObject jsonWidget) {
		try {
			// Without "content" every field stays null. A JSONException partway through is only
			// logged, and it keeps whatever was read before it.
			if (jsonWidget.has("content")) {
				JSONObject json = jsonWidget.getJSONObject("content");
				mImages = parseImages(json); 	
				if (json.has("description")) {
					mDescription = json.getString("description"); 
				}
				if (json.has("video_url")) {
					mVideoUrl = json.getString("video_url");
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getVideoUrl() {
		return mVideoUrl;
	}
	
	public BaseImage[] getImages() {
		return mImages;
	}

}
