package sts.molodezhka.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class DimensionUtils {

	/**
	 * Converts dp value to the pixels according to screen density.
	 * @param dp dp value
	 * @param context context for resources
	 * @return pixels
	 */
	public static float convertDpsToPx(float dp, Context context) {
	    Resources r = context.getResources();
	    // Example: 16 dp at density 2 gives 32 px.
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
	                                      dp, r.getDisplayMetrics());
	}

	/**
	 * Change size of a view to be a specific aspect ratio of the screen width.
	 * <p>Uses height and width of a view.</p>  
	 * @param v view to change width and height
	 * @param widthAspect width as screen width aspect between 0 and 1 inclusive.
	 * @param heightAspect height as screen width aspect.
	 */
	public static void setViewSizeFromScreenWidth(View v, float widthAspect, float heightAspect) {
		setViewSizeFromScreenWidth(v, widthAspect, heightAspect, 0, 0);
	}
	
	/**
	 * Change size of a view to be a specific aspect ratio of the screen width.
	 * @param v view to change width and height
	 * @param widthAspect width as screen width aspect between 0 and 1 inclusive.
	 * @param heightAspect height as screen width aspect.
	 * @param reduceWidthDp dp to subtract from width
	 * @param reduceHeightDp dp to subtract from height
	 */
	public static void setViewSizeFromScreenWidth(View v, float widthAspect, float heightAspect, int reduceWidthDp, int reduceHeightDp) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = ((WindowManager)v.getContext().getSystemService(Context.WINDOW_SERVICE));
		wm.getDefaultDisplay().getMetrics(metrics);
		// The view must already have layout params, so it must be inflated into a parent or have
		// params set.
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// The height is derived from the screen width, not the height. Example: width 1080 px,
		// density 3, widthAspect 1, reduceWidthDp 10 gives 1080 - 30 = 1050. heightAspect 0.5625
		// gives 607.5, which is truncated to 607. A result of -1 or -2 would be read as
		// MATCH_PARENT or WRAP_CONTENT.
		lp.width = (int) (metrics.widthPixels * widthAspect - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, reduceWidthDp, metrics));
		lp.height = (int) (metrics.widthPixels * heightAspect - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, reduceHeightDp, metrics));
		v.setLayoutParams(lp);
	}
	
	public static int getScreenWidth(Context ctx) {
		int screenWidth;
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Display.getSize exists only from API 13. Older devices use the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		} else {
			screenWidth = display.getWidth();
		}
		return screenWidth;
	}
	
}
