/*
 * An ImageView whose three constructors all run the same init, which inflates the
 * view_pager_indicator layout.
 */
package ru.vellanix.apps.secondScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import sts.molodezhka.R;

public class ViewPagerIndicator extends ImageView {
    public ViewPagerIndicator(Context context) {
        super(context);
        init();
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_pager_indicator, null);
    }


}
