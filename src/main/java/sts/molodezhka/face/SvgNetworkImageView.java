package sts.molodezhka.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image with a frame in the normal or pressed colour and an optional play button centred
 * on top. NetworkImageView already invalidates on drawable state changes, so pressing redraws.
 */
public class SvgNetworkImageView extends NetworkImageView {

	private static final float FRAME_WIDTH_DP = 2f;

	protected int mBorderColorNormal;
	protected int mBorderColorPressed;
	protected Drawable mPlayButtonNormal;
	protected Drawable mPlayButtonPressed;

	private final Paint mFramePaint = new Paint();

	public SvgNetworkImageView(Context context) {
		super(context);
		init();
	}

	public SvgNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SvgNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(FRAME_WIDTH_DP * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();

		// The colour is 0 (transparent) until FrameImageView sets one.
		mFramePaint.setColor(isPressed() ? mBorderColorPressed : mBorderColorNormal);
		float half = mFramePaint.getStrokeWidth() / 2;
		canvas.drawRect(half, half, w - half, h - half, mFramePaint);

		Drawable play = isPressed() && mPlayButtonPressed != null ? mPlayButtonPressed : mPlayButtonNormal;
		if (play != null) {
			int pw = play.getIntrinsicWidth();
			int ph = play.getIntrinsicHeight();
			if (pw <= 0 || ph <= 0) {
				pw = ph = Math.min(w, h) / 3;
			}
			// Shrunk to fit when larger than the view, keeping its proportions.
			float scale = Math.min(1f, Math.min((float) w / pw, (float) h / ph));
			pw = (int) (pw * scale);
			ph = (int) (ph * scale);
			int left = (w - pw) / 2;
			int top = (h - ph) / 2;
			play.setBounds(left, top, left + pw, top + ph);
			play.draw(canvas);
		}
	}
}
