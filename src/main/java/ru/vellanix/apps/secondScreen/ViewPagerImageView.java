/*
 * An image view that resizes its parent, when a drawable is set and when the view is attached, so
 * the parent's height keeps the drawable's aspect ratio at the parent's measured width.
 */
package ru.vellanix.apps.secondScreen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;

public class ViewPagerImageView extends RecyclingImageView {
    private Context mContext;


    public ViewPagerImageView(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        setParentSize(drawable);
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onAttachedToWindow() {
        setParentSize(getDrawable());
        super.onAttachedToWindow();
    }

    private void setParentSize(Drawable drawable) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null && drawable != null && drawable.getIntrinsicWidth() != 0) {
            int w = parent.getMeasuredWidth();
            // Example: an 800x600 drawable in a parent measured 400 wide gives h = 600 * 400 / 800
            // = 300. A drawable with zero intrinsic width is skipped so the division never runs,
            // and missing layout params are created with MATCH_PARENT width.
            int h = (drawable.getIntrinsicHeight() * w) / drawable.getIntrinsicWidth();
            ViewGroup.LayoutParams params = parent.getLayoutParams();
            if (params == null) params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            params.height = h;
            parent.setLayoutParams(params);
        }
    }
}
