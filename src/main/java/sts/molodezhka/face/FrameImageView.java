/*
 * Extends SvgNetworkImageView with border colors for the normal and pressed states, and with a
 * video id, URL and play-button drawables. Each setter writes inherited fields and then
 * invalidates so the view redraws.
 */
package sts.molodezhka.face;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class FrameImageView extends SvgNetworkImageView {


	private String video_url;
	private String videomore_id;
	
	public FrameImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FrameImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameImageView(Context context) {
		super(context);
	}
	
	public void setColorFrames(String NormalColor, String PressedColor) {
		// Both strings are hex color values without the leading '#'. If either is null nothing
		// changes, and Color.parseColor throws IllegalArgumentException on an unparsable string.
		if (NormalColor != null && PressedColor != null ) {
			mBorderColorNormal = Color.parseColor(('#' + NormalColor));
			mBorderColorPressed = Color.parseColor(('#' + PressedColor));
			invalidate();
		}
	}

	public void setColorFrames(int colorNormal, int colorPressed) {
		// A zero in either argument leaves both colors unchanged, so fully transparent black
		// cannot be set this way.
		if (colorNormal != 0 && colorPressed != 0) {
			mBorderColorNormal = colorNormal;
			mBorderColorPressed = colorPressed;
			invalidate();
		}
	}

	public void setVideoUrl(String videomore_id, String video_url, Drawable drawableNormal, Drawable drawablePressed) {


		this.video_url = video_url;
		this.videomore_id = videomore_id;

		mPlayButtonNormal = drawableNormal;
		mPlayButtonPressed = drawablePressed;
		
		invalidate();
	}

	public String getVideoUrl() {
		return video_url;
	}

	public String getVideomoreId() {
		return videomore_id;
	}
}
