/*
 * Builds a sliding side menu inside a host activity of type T and turns each added button into
 * navigation between fragments. onCreateView inflates the layout named by the activity's resMenu
 * and keeps its menu_container. addLine then appends each entry as a pair of children, the line
 * view and a divider, which is what lets findViewById map an entry index to child index*2.
 * addButton fills the newest line with an icon and a label and wires a touch handler that either
 * swaps in a new fragment or toggles the menu, tracking the current fragment class in last.
 */
package sts.molodezhka.face;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.Utils;

public class BaseSlidingMenuFragment<T extends BaseSlidingFragmentActivity> extends SherlockFragment {
	ViewGroup container;
	LinearLayout menuContainer;
	ImageLoader imageLoader;
	MolodezhkaApplication application;
	/**
	 * Only the listener from the latest addButton call is kept, and every button's touch handler
	 * reads this one field, so all buttons notify the same listener.
	 */
	private OnRefreshListener mOnRefreshListener = null;
	/**
	 * Class of the fragment most recently passed to switchFragment. A button whose target class
	 * equals it toggles the menu instead of creating another instance; while it is null, a press
	 * creates the button's fragment.
	 */
	public Class<?> last = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = container; 
		// The unchecked cast relies on the host activity being a T, which supplies resMenu and the
		// sliding menu used below.
		T activity = (T) getActivity();
		application = (MolodezhkaApplication) getActivity().getApplication();
		imageLoader = application.getImgLoader();
		View view = inflater.inflate(activity.resMenu, container, false);
		menuContainer = (LinearLayout) view.findViewById(R.id.menu_container);
			
		activity.getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {
			
			@Override
			public void onOpen() {
			   // Each time the menu opens, logs the name of the fragment class last switched to.
			   Log.d("last", last.getCanonicalName());
			}
		});
		return view;
	} 
	
	public void switchFragment(Fragment fragment) {
		// Does nothing when the fragment has no activity, so last changes only when the switch is
		// actually handed to the activity.
		if (getActivity() != null) {
			last = fragment.getClass();
			T activity = (T) getActivity();
			activity.switchContent(fragment);
		}
	}
	
	public void addLine(int resId) {
		addLine(resId, false);
	}
	
	/**
	 * Adds a menu line followed by a divider line.
	 * 
	 * @param resId layout of the line
	 * @param withoutDivider hides the divider when true
	 */
	public void addLine(int resId, boolean withoutDivider) {
		T activity = (T) getActivity();
		View line = View.inflate(activity, resId, null);

        // Fetches the loader from the application if onCreateView has not set it yet.
        if (imageLoader == null) {
            MolodezhkaApplication application = (MolodezhkaApplication) getActivity().getApplication();
            imageLoader = application.getImgLoader();
        }
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Appending at getChildCount() keeps the line at an even child index, with its divider
		// right after it at the odd index.
		menuContainer.addView(line, menuContainer.getChildCount());

		View divider_line = View.inflate(activity, R.layout.sliding_menu_divider, null);
		ImageView imageViewDivider = (ImageView) divider_line.findViewById(R.id.divider);
        if (imageLoader == null) {
            MolodezhkaApplication application = (MolodezhkaApplication) getActivity().getApplication();
            imageLoader = application.getImgLoader();
        }
        // A divider drawable loaded under the MenuDivider key takes precedence; the bundled
        // sliding_menu_divider resource is used when none is available.
        Drawable drawable = imageLoader.getDrawableByKey(Utils.JsonTag.MenuDivider);
        if (drawable == null)
            drawable = getResources().getDrawable(R.drawable.sliding_menu_divider);
		imageViewDivider.setImageDrawable(drawable);

		menuContainer.addView(divider_line, menuContainer.getChildCount());
		
		// INVISIBLE rather than GONE keeps the divider's space and keeps it a child, so the
		// two-children-per-line indexing still holds.
		if (withoutDivider) divider_line.setVisibility(View.INVISIBLE);
	}
	
	public View findViewById(int resId) {
		// Targets the most recently added line: n lines give 2n children, so n - 1 is the last
		// line's index. Example: 3 lines give 6 children, index 6/2 - 1 = 2, and child 2*2 = 4 is
		// the third line.
		int index = menuContainer.getChildCount()/2 - 1;
		
		return findViewById(index, resId);
	}
	
	public View findViewById(int index, int resId) {
		// Returns null for an index past the last line; lines sit at even child positions and
		// dividers at odd ones.
		if (index*2 >= menuContainer.getChildCount()) {
			return null;
		}
		
		View view = menuContainer.getChildAt(index*2);
		return view.findViewById(resId);
	}
	
	public<E extends SmartSherlockFragment<T>> View addButton(final int id, Drawable resIcon, Drawable resIconP, int resString, final Class<E> clazz, OnRefreshListener listener) {
		return addButton(id, R.layout.sliding_menu_line, resIcon, resIconP, resString, clazz, listener);
	}
	
	public<E extends SmartSherlockFragment<T>> View addButton(final int id, Drawable resIcon, Drawable resIconP, String btnText, final Class<E> clazz, OnRefreshListener listener) {
		return addButton(id, R.layout.sliding_menu_line, resIcon, resIconP, btnText, clazz, listener);
	}
	
	public<E extends SmartSherlockFragment<T>> View addButton(final int id, int resId, Drawable resIcon, Drawable resIconP, int resString, final Class<E> clazz, OnRefreshListener listener) {
		// Resolves the string resource here so all overloads end in the String form.
		String btnText = getResources().getString(resString);
		return addButton(id, resId, resIcon, resIconP, btnText, clazz, listener);
	}
	
	public<E extends SmartSherlockFragment<T>> View addButton(final int id, int resId, Drawable resIcon, Drawable resIconP, String btnText, final Class<E> clazz, OnRefreshListener listener) {
		mOnRefreshListener = listener;
		addLine(resId);
		// addLine has just appended this button's line, so the newest-line lookup finds its
		// buttonLayout.
		RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
		
		ImageView icon = (ImageView) baseLayout.findViewById(R.id.imageView);
		
		StateListDrawable selector = new StateListDrawable();		
		// The pressed state is added before the empty catch-all state because StateListDrawable
		// uses the first entry that matches; in the other order the empty state would always win.
		selector.addState(new int[] {android.R.attr.state_pressed}, resIconP);
		selector.addState(new int[] {}, resIcon);
		icon.setImageDrawable(selector);
		
		TextView name = (TextView) baseLayout.findViewById(R.id.textView);
		name.setText(btnText);
		name.setTypeface(MolodezhkaVolley.getHelveticaNeueLight());
		
		baseLayout.setOnClickListener(null);
		baseLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// ACTION_DOWN only highlights and the action runs on ACTION_UP. Any other action
				// returns false, leaving the event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setPressed(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Records this button's id before navigating.
					MolodezhkaVolley.setLastButton(id);
					view.setPressed(true);
					
					try {
						// Same target as the current fragment: no new instance is made, and the
						// menu is toggled only if sliding is enabled. Otherwise newInstance needs
						// an accessible no-argument constructor. Any exception is printed, and the
						// refresh listener below still runs.
						if (clazz != last) { 
							Fragment mFrag = clazz.newInstance();
							if (mFrag != null) {
								switchFragment(mFrag);
							}
						} else {
							T activity = (T) getActivity();
							if (activity.getSlidingMenu().isSlidingEnabled()) {
								activity.toggle();
							}								
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(mOnRefreshListener != null) {
						mOnRefreshListener.OnRefresh();
					}
						
					view.setPressed(true);
				} else return false;
				return true;
			}
		});
		
		return baseLayout;
	}
    public interface OnRefreshListener {
        public void OnRefresh();
    }
}
