/*
 * Wraps a ViewPager for looping pages: the adapter is expected to hold an extra copy page at each
 * end, so adapter items 1 to countPages are the real pages. toRealPosition maps adapter positions
 * to real pages. When scrolling rests on an end copy, the pager jumps without animation to the
 * matching real page. A row of circle indicators, built by createIndicators, marks the selected
 * real page, and a custom listener receives real positions.
 */
package ru.vellanix.apps.secondScreen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import sts.molodezhka.R;

public class ViewPagerWithIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private static final String TAG = "ViewPagerWithIndicator";
    private ViewPager mViewPager;
    private View mSliderHelper;
    /**
     * mPreviousOffset holds the last scroll offset, so the edge jump in onPageScrolled happens
     * only after two zero offsets in a row.
     */
    private float mPreviousOffset = -1, mPreviousPosition = -1;
    private ViewPager.OnPageChangeListener customListener;
    private int selectionColor, defaultColor;
    private ImageView[] indicators;
    private LinearLayout indicatorsContainer;
    private int countPages;

    public ViewPagerWithIndicator(Context context) {
        super(context);
        init();
    }

    public ViewPagerWithIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewPagerWithIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_pager_with_indicator, this);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mSliderHelper = findViewById(R.id.slider_helper);
        mViewPager.setOnPageChangeListener(this);
        indicatorsContainer = (LinearLayout) findViewById(R.id.view_pager_indicator_container);
        selectionColor = getResources().getColor(R.color.ss_red);
        defaultColor = getResources().getColor(R.color.ss_dk_gray);
    }

    public PagerAdapter getAdapter() {
        return mViewPager.getAdapter();
    }

    public void setAdapter(PagerAdapter adapter) {
        mViewPager.setAdapter(adapter);
        // Item 1 is the first real page; item 0 is the copy of the last page.
        mViewPager.setCurrentItem(1);
    }

    public void createIndicators(int countPages) {
        indicatorsContainer.removeAllViews();
        this.countPages = countPages;
        indicators = new ImageView[countPages];
        // Each indicator gets its own drawable built from this one's constant state;
        // changeCurrentIndicator casts it to GradientDrawable, so filled_circle must be a shape
        // drawable.
        Drawable drawable = getResources().getDrawable(R.drawable.filled_circle);
        for (int i = 0; i < countPages; i++) {
            this.indicators[i] = new ImageView(getContext());
            this.indicators[i].setImageDrawable(drawable.getConstantState().newDrawable());
        }
        for (View v : indicators) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = (int) Utils.dp(2, getContext());
            params.leftMargin = (int) Utils.dp(2, getContext());
            indicatorsContainer.addView(v, params);
        }
        changeCurrentIndicator(getCurrentItem());
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        // Adds 1 to turn a real page number into an adapter index.
        mViewPager.setCurrentItem(item + 1, smoothScroll);
    }

    public int getCurrentItem() {
        return toRealPosition(mViewPager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        customListener = onPageChangeListener;
    }

    private void changeCurrentIndicator(int position) {
        for (int i = 0; indicators != null && i < indicators.length; i++) {
            GradientDrawable shape = (GradientDrawable) indicators[i].getDrawable();
            if (i == position)
                shape.setColor(selectionColor);
            else
                shape.setColor(defaultColor);
        }
        // The slider helper is shown only on the first real page.
        mSliderHelper.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageSelected(int position) {
        position = toRealPosition(position);
        if (customListener != null) customListener.onPageSelected(position);
        changeCurrentIndicator(position);
    }

    int toRealPosition(int position) {
        int count = countPages;
        // Until createIndicators sets countPages, every position maps to 0.
        if (count == 0)
            return 0;
        // Example with count 3: adapter 0 gives -1 % 3 = -1, then 2 (the last page); adapter 1
        // gives 0; adapter 4 gives 3 % 3 = 0. Java's % keeps the sign, which is why negative
        // results are corrected.
        position = (position - 1) % count;
        if (position < 0) {
            position += count;
        }
        return position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int realPosition = position;
        if (getAdapter() != null) {
            realPosition = toRealPosition(position);
            // At rest on an end copy (item 0 or countPages + 1), the pager jumps to the real page
            // that the copy shows.
            if (positionOffset == 0 && mPreviousOffset == 0 && (position == 0 || position == countPages + 1)) {
                setCurrentItem(realPosition, false);
            }
        }
        mPreviousOffset = positionOffset;
        if (customListener != null) {
            // On the last real page, a scroll toward the copy of the first page is reported as
            // page 0 once it passes halfway, and as the last page with zero offset before that, so
            // the listener never sees an offset past the last page.
            if (realPosition != countPages - 1) {
                customListener.onPageScrolled(realPosition, positionOffset, positionOffsetPixels);
            } else {
                if (positionOffset > .5) {
                    customListener.onPageScrolled(0, 0, 0);
                } else {
                    customListener.onPageScrolled(realPosition, 0, 0);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (getAdapter() != null) {
            int position = mViewPager.getCurrentItem();
            int realPosition = toRealPosition(position);
            // Here the trailing copy is taken as the adapter's last item rather than countPages +
            // 1; the two are equal when the adapter holds countPages + 2 items.
            if (state == ViewPager.SCROLL_STATE_IDLE && (position == 0 || position == getAdapter().getCount() - 1)) {
                setCurrentItem(realPosition, false);
            }
        }
        if (customListener != null) {
            customListener.onPageScrollStateChanged(state);
        }
    }
}
