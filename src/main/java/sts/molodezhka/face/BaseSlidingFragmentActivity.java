/*
 * Base for screens with a sliding side menu: a subclass passes its content layout and the menu
 * fragment class. onCreate chooses between a swipeable menu behind the content and a menu fixed in
 * the layout, creates the menu fragment, and fills content_frame either from saved state or from
 * the intent's clazz extra. mContent tracks the shown content fragment, and each change also
 * stores its class in the menu fragment's last field. Back stack entries are named with the
 * fragment's canonical class name, the same string used as its tag.
 */
package sts.molodezhka.face;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import sts.molodezhka.R;
import sts.molodezhka.helpers.loader.LoggerUtil;
import sts.molodezhka.util.Utils;

/**
 * The menu class is built with Class.newInstance, so it needs an accessible no-argument
 * constructor.
 */
public class BaseSlidingFragmentActivity<E extends BaseSlidingMenuFragment<?>> extends SlidingFragmentActivity {

    /**
     * A missing value in the extras counts as true, so the opened content joins the back stack by
     * default.
     */
    public static final String ADD_PREV_ACTIVITY_TO_BACK_STACK = "add_prev_to_back_stack_flag";
    public Fragment mContent;
    public int resMenu;
    public int resContent;
    public Fragment mSliMenu;
    public Class<E> slidingMenuFragment;

    public BaseSlidingFragmentActivity(int contentResId, Class<E> slidingMenuFragment)
    {
        super();
        this.resContent = contentResId;
        this.resMenu = R.layout.menu_frame;
        this.slidingMenuFragment = slidingMenuFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            // Phones are locked to portrait; other devices keep rotating.
            if (Utils.isPhone(this))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        setTitle(R.string.app_name);
        setContentView(resContent);

        // Without menu_frame in the content layout, the menu sits behind the content and opens by
        // swiping from the edge; with it, the layout shows the menu itself, so an empty view goes
        // behind and sliding is turned off.
        if(findViewById(R.id.menu_frame)==null){
    		setBehindContentView(R.layout.menu_place_holder);
    		getSlidingMenu().setSlidingEnabled(true);
    		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    	else{
            LoggerUtil.i("MENU_FRAME_2");
            View v = new View(this);
            LayoutInflater inflater = getLayoutInflater();
            View bg = inflater.inflate(resMenu, null, false);
            ImageView iv = (ImageView) bg.findViewById(R.id.imageView);
		    setBehindContentView(v);
            getSlidingMenu().toggle(false);
    		getSlidingMenu().setSlidingEnabled(false);
    		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    	}
    	
    	setSlidingActionBarEnabled(true);

        // Created before restoring or changing content because both of those set last on this
        // fragment; a failed creation is only printed.
        try {
			mSliMenu =slidingMenuFragment.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
        
        boolean restored = restoreFragmentFromBundle(savedInstanceState);
        // Extras are used only when nothing came back from saved state, so a recreated screen does
        // not stack a second content fragment.
        if (!restored)
        {
        	changeFragmentToExtras();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindScrollScale(0.25f);
		sm.setFadeDegree(0.25f);
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent replaces the content using its own extras; screens read them from getIntent().
		setIntent(intent);
		changeFragment(intent.getExtras());
	}

	/**
	 * Places the content from the launch intent first, then the menu fragment into menu_frame; a
	 * failure of that second transaction is only printed.
	 */
	private void changeFragmentToExtras()
    {
    	Intent i = getIntent();
        Bundle extras = i.getExtras();
        changeFragment(extras);
        
        try
        {
    		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mSliMenu)
        			.commitAllowingStateLoss();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
	}

    private boolean restoreFragmentFromBundle(Bundle savedInstanceState)
    {
		boolean restored = false;
		// Returns true only when the bundle holds a saved mContent; both frames are then replaced
		// in one transaction with no back stack entry.
		if (savedInstanceState != null) {
            // restore mContent fragment from bundle
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
            if (mContent != null)
            {
            	((BaseSlidingMenuFragment<?>)mSliMenu).last = mContent.getClass();
            	FragmentManager fm = getSupportFragmentManager();
            	fm.beginTransaction().replace(R.id.content_frame, mContent, mContent.getClass().getCanonicalName().toString()).replace(R.id.menu_frame, mSliMenu).commitAllowingStateLoss();
                restored = true;
            }
        }
        return restored;
    }

    private void changeFragment(Bundle extras) {
    	// Extras must not be null. If clazz is missing or cannot be loaded or built, the error is
    	// only printed and mContent keeps its previous value, which the transaction below then
    	// places again.
    	boolean addToBackStack = extras.getBoolean(ADD_PREV_ACTIVITY_TO_BACK_STACK, true);
        String clazzName = extras.getString("clazz");
        Class<?> clazz = null;
        if (clazzName != null) {
            try
            {
                clazz = Class.forName(clazzName);
            } catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        try {
            mContent = (Fragment) clazz.newInstance();
            ((BaseSlidingMenuFragment<?>)mSliMenu).last = mContent.getClass();
        } catch (Exception e) {
            e.printStackTrace();
        }

        getSupportFragmentManager();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent, mContent.getClass().getCanonicalName().toString());
        // The entry name equals the tag set above, which onBackPressed looks up.
        if (addToBackStack)
        {
        	ft = ft.addToBackStack(mContent.getClass().getCanonicalName().toString());
        }
		ft.commitAllowingStateLoss();
	}

    public void onPostCreate(Bundle savedInstanceState) {
        // A fresh bundle replaces the saved one, so the superclass sees only the closed flag set
        // here when sliding is off.
        Bundle state = new Bundle();
        if (!getSlidingMenu().isSlidingEnabled())
        {
        	state.putBoolean("SlidingActivityHelper.open", false);
        }
        super.onPostCreate(state);
    }
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key is consumed even when sliding is off and nothing toggles.
			if (getSlidingMenu().isSlidingEnabled()) toggle();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(
            com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // With more than one back stack entry, Home acts as Back; otherwise it opens or
                // closes the menu.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    onBackPressed();
                } else
                {
                	toggle();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// save the current fragment
        getSupportFragmentManager().putFragment(outState, "mContent", mContent);
        super.onSaveInstanceState(outState);
        Log.d("savedInstanceState", "saved " + outState);
    }

    public void switchContent(Fragment mContent) {
      this.mContent = mContent;

      // popBackStack only queues a pop, so the count stays the same and the loop queues one pop
      // per entry; the replace below runs after them, leaving the new fragment as the only entry.
      for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
          getSupportFragmentManager().popBackStack();
      }

      getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(mContent.getClass().getCanonicalName().toString()).replace(R.id.content_frame, mContent, mContent.getClass().getCanonicalName().toString()).commitAllowingStateLoss();
      ((BaseSlidingMenuFragment<?>)mSliMenu).last = mContent.getClass();
      
      Handler h = new Handler();
      // The menu is closed 50 ms later on the main thread.
      h.postDelayed(new Runnable() {
          @Override
          public void run() {
        	  getSlidingMenu().showContent();
          }
      }, 50);
    }

    /**
     * Pushes onto the existing stack without clearing it, and leaves the menu as it is.
     */
    public void switchContentToBackStack(Fragment mContent) {
    	this.mContent = mContent;

        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(mContent.getClass().getCanonicalName().toString()).replace(R.id.content_frame, mContent, mContent.getClass().getCanonicalName().toString()).commitAllowingStateLoss();
        ((BaseSlidingMenuFragment<?>)mSliMenu).last = mContent.getClass();
  }

    @Override
  public void onBackPressed() {
        // get count of current fragments in backstack
        int count = getSupportFragmentManager().getBackStackEntryCount();

        //if it less or 1 (last fragment or empty), finish activity
        if (count <= 1) {
        	// Example: at count 1, one pop is queued before the activity finishes; at count 0 it
        	// just finishes.
        	for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                getSupportFragmentManager().popBackStack();
            }
            finish();
            return;
        }

        //if it > that one, get fragment from backstack and sync it
        String nextFragmentTag = getSupportFragmentManager().getBackStackEntryAt(count - 2).getName();
        // Example: with 3 entries, index 1 is the entry under the top one; its name is that
        // fragment's tag, so mContent is synced before super pops the top.
        mContent =getSupportFragmentManager().findFragmentByTag(nextFragmentTag);

        super.onBackPressed();
  }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    
}
