/*
 * Forces its own height to fit a 320 by 90 banner at its measured width plus a fixed margin, and
 * passes the banner size to the shared ad launcher, posting the launcher's pending runnable at
 * most once.
 */
package sts.molodezhka.face;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import sts.molodezhka.basic.MolodezhkaApplication;

public class BannerRelativeLayout extends RelativeLayout {
	public BannerRelativeLayout(Context context) {
		super(context);
	}

	public BannerRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BannerRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    	int height = getMeasuredHeight();
    	int width = getMeasuredWidth();

    	// Example: a width of 640 gives 640*90/320 = 180; at density 2 the 27 dp padding is 54, so
    	// the height becomes 234.
    	int adv_h = width * 90/320;

    	float scale = getResources().getDisplayMetrics().density;
    	int padding = (int) (27 * scale);
    	
    	height = adv_h+padding;

        setMeasuredDimension(width, height);
        // Clearing r after the post keeps later measure passes from running it again.
        if (MolodezhkaApplication.adv.r != null){
        	MolodezhkaApplication.adv.bannerWidth = width;
        	MolodezhkaApplication.adv.bannerHeight = adv_h;
        	Handler h = new Handler();
        	h.post(MolodezhkaApplication.adv.r);
        }
        MolodezhkaApplication.adv.r = null;
        
	}
	
}
