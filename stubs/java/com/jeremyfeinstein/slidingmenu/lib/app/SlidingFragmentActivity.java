// Stand-in for SlidingMenu's com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity: an ABS activity whose content sits in a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * setContentView puts the content into the SlidingMenu and the SlidingMenu into the window;
 * setBehindContentView puts the behind view into the menu at once. findViewById also searches
 * the behind view, so fragment containers in the menu are found before the menu is attached.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private static final String KEY_OPEN = "SlidingActivityHelper.open";

    private SlidingMenu slidingMenu;
    private View behindView;
    private boolean slidingActionBarEnabled = true;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
        attachSlidingMenu();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        setContentView(view);
    }

    private void attachSlidingMenu() {
        SlidingMenu sm = getSlidingMenu();
        if (sm.getParent() == null) {
            super.setContentView(sm, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    public void setBehindContentView(View view) {
        behindView = view;
        getSlidingMenu().setMenu(view);
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        if (v == null && behindView != null) {
            v = behindView.findViewById(id);
        }
        return v;
    }

    /** The key "SlidingActivityHelper.open" set to true shows the menu; anything else shows the content. */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_OPEN, false)) {
            getSlidingMenu().showMenu();
        } else {
            getSlidingMenu().showContent();
        }
    }

    /** Accepted; the action bar stays above the menu either way. */
    public void setSlidingActionBarEnabled(boolean enabled) {
        slidingActionBarEnabled = enabled;
    }

    public void toggle() {
        getSlidingMenu().toggle(true);
    }
}
