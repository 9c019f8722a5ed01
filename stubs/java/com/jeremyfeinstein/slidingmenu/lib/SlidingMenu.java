// Stand-in for SlidingMenu's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu: a menu pane shown over the left of the content.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the content and, above it, the menu pane (the behind view plus its shadow). Open: the pane
 * is shown across the content except for the behind offset on the right. Closed: the pane is INVISIBLE,
 * still laid out as the real menu behind the content is.
 * Moves are instant; the scroll scale and fade degree are kept but have nothing to animate.
 */
public class SlidingMenu extends FrameLayout {

    /** A swipe to the right that starts in the left margin of the content opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** Touches never open the menu. */
    public static final int TOUCHMODE_NONE = 2;

    private static final int MARGIN_DP = 48;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout contentFrame;
    private final LinearLayout menuPane;
    private final FrameLayout behindFrame;
    private final View shadowView;

    private boolean open;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private float behindScrollScale;
    private float fadeDegree;
    private final List<View> ignoredViews = new ArrayList<View>();
    private OnOpenListener onOpenListener;
    private OnCloseListener onCloseListener;

    private final int touchSlop;
    private final int marginWidth;
    private boolean tracking;
    private boolean startedOpen;
    private float downX;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);

        contentFrame = new FrameLayout(context);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menuPane = new LinearLayout(context);
        menuPane.setOrientation(LinearLayout.HORIZONTAL);
        behindFrame = new FrameLayout(context);
        menuPane.addView(behindFrame, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        shadowView = new View(context);
        menuPane.addView(shadowView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(menuPane, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuPane.setVisibility(INVISIBLE);
    }

    public void setContent(View content) {
        contentFrame.removeAllViews();
        contentFrame.addView(content);
    }

    public void setMenu(View menu) {
        behindFrame.removeAllViews();
        behindFrame.addView(menu);
    }

    public void showMenu() {
        if (open) return;
        open = true;
        menuPane.setVisibility(VISIBLE);
        if (onOpenListener != null) onOpenListener.onOpen();
    }

    public void showContent() {
        if (!open) return;
        open = false;
        menuPane.setVisibility(INVISIBLE);
        if (onCloseListener != null) onCloseListener.onClose();
    }

    /** animate is accepted; the change is instant. */
    public void toggle(boolean animate) {
        if (open) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) menuPane.getLayoutParams()).rightMargin = behindOffset;
        menuPane.requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        shadowView.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        shadowView.requestLayout();
    }

    public void setShadowDrawable(int resId) {
        shadowView.setBackgroundDrawable(getResources().getDrawable(resId));
    }

    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /** One listener; a later call replaces the earlier one. */
    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    /** One listener; a later call replaces the earlier one. */
    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    /** Touches that start on an ignored view never open or close the menu. */
    public void addIgnoredView(View v) {
        if (!ignoredViews.contains(v)) ignoredViews.add(v);
    }

    public void removeIgnoredViews() {
        ignoredViews.clear();
    }

    private boolean onIgnoredView(MotionEvent ev) {
        int[] loc = new int[2];
        for (View v : ignoredViews) {
            if (!v.isShown()) continue;
            v.getLocationOnScreen(loc);
            float x = ev.getRawX(), y = ev.getRawY();
            if (x >= loc[0] && x < loc[0] + v.getWidth() && y >= loc[1] && y < loc[1] + v.getHeight()) {
                return true;
            }
        }
        return false;
    }

    // A gesture is ours when the menu is closed and it starts in the left margin (TOUCHMODE_MARGIN),
    // or when the menu is open and it starts on the uncovered strip of content (a tap there closes).
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startedOpen = open;
                if (!slidingEnabled || onIgnoredView(ev)) {
                    tracking = false;
                } else if (open) {
                    tracking = downX >= getWidth() - behindOffset;
                } else {
                    tracking = touchModeAbove == TOUCHMODE_MARGIN && downX <= marginWidth;
                }
                return open && tracking;
            case MotionEvent.ACTION_MOVE:
                return tracking && !open && ev.getX() - downX > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!tracking) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!startedOpen && ev.getX() - downX > touchSlop) showMenu();
                break;
            case MotionEvent.ACTION_UP:
                if (startedOpen) showContent();
                tracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            default:
                break;
        }
        return true;
    }
}
