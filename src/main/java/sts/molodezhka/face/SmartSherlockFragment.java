/*
 * Base fragment for screens hosted in a sliding-menu activity of type T, which builds and installs
 * a custom action bar and shows network and data error dialogs. onCreateView inflates the bar view
 * into actionBar and returns no content. onResume then calls iPhoneActionBar, which fills in the
 * title and share button, turns the home button into Back or a menu toggle according to stackPos,
 * and places the bar either in the activity's toolbar layout or as the ActionBar custom view.
 * Volley errors and ErrorListener.onError both go to showErrorDialog. The public activity field
 * must be set before onResume, because this class reads it but never assigns it.
 */
package sts.molodezhka.face;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.AQuery;

import sts.molodezhka.R;
import sts.molodezhka.api.Api;
import sts.molodezhka.api.ErrorListener;
import sts.molodezhka.basic.Brander;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.LoggerUtil;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.listview.NetworkListViewFragment;
import sts.molodezhka.social.SendTextSocial;

/**
 * getActivity() is cast to T without a check, so the host activity must be a T.
 */
public class SmartSherlockFragment<T extends BaseSlidingFragmentActivity> extends SherlockFragment implements ErrorListener {
    /**
     * Read by iPhoneActionBar, brandThisScreen, the dialog methods and onDestroyView, but not
     * assigned anywhere in this class.
     */
    public T activity;
    /**
     * Depth in the back stack. Above 1, the home button acts as Back; at 1 or below, it toggles
     * the sliding menu. Both constructors overwrite the default.
     */
    public int stackPos = Integer.MAX_VALUE;
    protected View actionBar;
    /**
     * Menu resource inflated in onCreateOptionsMenu, R.menu.empty unless the two-argument
     * constructor supplies one.
     */
    int resMenu = R.menu.empty;

    private ImageView promoBlockTop;
    private ImageView promoBlockBottom;

    MolodezhkaApplication application;
    ImageLoader imageLoader;

    private AQuery aq;
    private Api api;

    public SmartSherlockFragment(int pos) {
        stackPos = pos;
    }

    public SmartSherlockFragment(int pos, int res) {
        resMenu = res;
        stackPos = pos;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(resMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Does nothing while detached; otherwise the host activity pushes the fragment onto its back
     * stack.
     */
    public void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;
        T ra = (T)getActivity();
        ra.switchContentToBackStack(fragment);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() == null) return null;
        T ra = (T)getActivity();

        application = ((MolodezhkaApplication) getActivity().getApplication());
        imageLoader = MolodezhkaApplication.getImgLoader();

        Drawable someItemsBackground = null;
        int density = MolodezhkaApplication.density;

        LoggerUtil.i("Density: " + density);
        // Picks a header-background key by density: 480 or more uses 3000x150, 320–479 uses
        // 2000x100, 240–319 uses 1500x75, and below 240 uses 1000x50. For example, a density of
        // 320 loads ListHeaderBackground2000x100.
        if (density >= 480) {		
            someItemsBackground = imageLoader.getDrawableByKey(Utils.JsonTag.ListHeaderBackground3000x150);
        }
        else if ((density >= 320) && (density < 480)) {
            someItemsBackground = imageLoader.getDrawableByKey(Utils.JsonTag.ListHeaderBackground2000x100);
        }
        else if ((density >= 240) && (density < 320)) {
            someItemsBackground = imageLoader.getDrawableByKey(Utils.JsonTag.ListHeaderBackground1500x75);
        }
        else if (density < 240) {
            someItemsBackground = imageLoader.getDrawableByKey(Utils.JsonTag.ListHeaderBackground1000x50);
        }

        LoggerUtil.i("Picture ListHeaderBackground1500x75 " + (someItemsBackground == null ? "null" : "exist"));

        ra.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Inflated with the container for layout params but not attached. It is kept in actionBar
        // for iPhoneActionBar and hideActionBarShareButton, so both need onCreateView to have run
        // first.
        actionBar = inflater.inflate(R.layout.action_bar, container, false);
        return null;
    }
    protected void hideActionBarShareButton() {
        View share = actionBar.findViewById(R.id.buttonShare);
        if (share != null) {share.setVisibility(View.GONE);}
    }
    public void iPhoneActionBar() {

        RelativeLayout share = (RelativeLayout) actionBar.findViewById(R.id.buttonShare);
        if (share != null) {

            share.setOnClickListener(new  View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    showShareDialog();
                }
            });
        }

        TextView title = (TextView) actionBar.findViewById(R.id.textView);
        // The bar layout must contain R.id.textView; its text copies the current support action
        // bar title.
        title.setText(activity.getSupportActionBar().getTitle());

        int color = imageLoader.getColorIntByKey(Utils.JsonTag.ListColorHeaderText);
        // 0 is read as unset and keeps the layout's text colour.
        if(color != 0) {
            title.setTextColor(color);
        }


        application = (MolodezhkaApplication) getActivity().getApplication();
        imageLoader = MolodezhkaApplication.getImgLoader();

        imageLoader.getDrawableByKey(Utils.JsonTag.MenuIco);
        imageLoader.getDrawableByKey(Utils.JsonTag.MenuIcoActive);

        Drawable arrow = imageLoader.getDrawableByKey(Utils.JsonTag.DetailsHeaderArrow);
        if(arrow == null) {
            LoggerUtil.i("DetailsHeaderArrow is null");
        } else {
            LoggerUtil.i("DetailsHeaderArrow is exist");
        }

        Drawable arrowActive = imageLoader.getDrawableByKey(Utils.JsonTag.DetailsHeaderArrowActive);
        if(arrowActive == null) {
            LoggerUtil.i("DetailsHeaderArrowActive is null");
        } else {
            LoggerUtil.i("DetailsHeaderArrowActive is exist");
        }

        RelativeLayout homebtn = (RelativeLayout) actionBar.findViewById(R.id.button);
        ImageView imageView = (ImageView)homebtn.findViewById(R.id.imageView);
        // Past the first screen, the home button becomes a Back arrow whose pressed image differs
        // from its normal one.
        if(stackPos > 1) {
            homebtn.setVisibility(View.VISIBLE);

            // A StateListDrawable uses the first state that matches. The pressed state is added
            // before the empty default set, which matches every state; in the reverse order, the
            // pressed image would never show.
            StateListDrawable states = new StateListDrawable();
            int[] pressedState = {android.R.attr.state_pressed};
            if(arrowActive == null) {
                // Falls back to the bundled arrow drawables when ImageLoader has no image for the
                // key.
                arrowActive = getResources().getDrawable(R.drawable.arrow_left_choosen);
            }
            states.addState(pressedState, arrowActive);
            int[] defaultState = {};
            if(arrow == null) {
                arrow = getResources().getDrawable(R.drawable.arrow_left);
            }
            states.addState(defaultState, arrow);
            imageView.setImageDrawable(states);

        }else if(!activity.getSlidingMenu().isSlidingEnabled()) {
            homebtn.setVisibility(View.GONE);
        }
        homebtn.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View noView) {
                // Handle the back button's click
                T ra = (T)getActivity();
                // stackPos is read when the click happens, not when the listener is created.
                if(stackPos > 1) {
                    ra.onBackPressed();
                }
                // menu
                else if(ra.getSlidingMenu().isSlidingEnabled()) {
                    ra.toggle();
                }
            }
        });

        // Without a sliding menu, the bar replaces every view in the activity's
        // tool_bar_linear_layout and the support bar is hidden; otherwise it becomes the support
        // bar's custom view.
        if(!activity.getSlidingMenu().isSlidingEnabled()) {
            LinearLayout toolBarLayout = (LinearLayout) activity.findViewById(R.id.tool_bar_linear_layout);
            toolBarLayout.removeAllViews();
            toolBarLayout.addView(actionBar);
            activity.getSupportActionBar().hide();
        }else{
            activity.getSupportActionBar().setCustomView(actionBar);
        }

        // Leaves only the custom view visible in the support bar, with no home icon, up arrow or
        // built-in title.
        activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
    public void brandThisScreen() {
        api = new Api(activity, this);
        aq = new AQuery(activity);
        promoBlockTop = (ImageView)activity.findViewById(R.id.promo_block_top);
        promoBlockBottom = (ImageView)activity.findViewById(R.id.promo_block_bottom);
        // Brand images are requested only when the activity layout has both promo ImageViews. The
        // Brander fills them from the response for the project id string.
        if(promoBlockTop != null && promoBlockBottom != null) {
            api.getBrand(getString(R.string.videomore_project_id), new Brander(aq, promoBlockTop, promoBlockBottom));
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the bar on every resume reapplies the title and home-button behaviour for
        // this fragment after it returns to the foreground.
        iPhoneActionBar();
    }

    public Response.ErrorListener reqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError eror) {
                // Routes every Volley failure to the same check as onError.
                showErrorDialog();				// оповещение об ошибке присоединения/загрузки
            }
        };
    }


    public void showErrorDialog() {
        // isAlive is checked first so the network check gets a live activity. The dialog appears
        // only when there is no network connection, so a failure while connected shows nothing
        // here.
        if(isAlive() && !ru.vellanix.apps.secondScreen.Utils.checkNetworkConnection(getActivity())) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // Any fragment already tagged "dialog" is removed in the same transaction, so at most
            // one such dialog is shown.
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if(prev != null) {
                ft.remove(prev);
            }
            // With the transaction on the back stack, pressing Back removes the dialog.
            ft.addToBackStack(null);
            DialogFragment newFragment = new NetworkListViewFragment.ErrorDialogFragment(this);
            ft.add(newFragment, "dialog");
            // Allows the commit even after the activity has saved its state, at the cost of the
            // dialog not being restored.
            ft.commitAllowingStateLoss();
        }
    }
    public void showBadJsonDialog() {
        if(isAlive()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if(prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            DialogFragment newFragment = new NetworkListViewFragment.BadJsonDialogFragment(this);
            ft.add(newFragment, "dialog");
            ft.commitAllowingStateLoss();
        }
    }
    private boolean isAlive() {
        // isAdded is evaluated first, so getActivity() is non-null when isFinishing is called.
        return isAdded() && !getActivity().isFinishing();
    }

    public void showShareDialog(){
        SendTextSocial sendTextSocialDialog = new SendTextSocial(activity);
        sendTextSocialDialog.showShareDialog();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears views the sliding menu was told to ignore for touch, once this fragment's view is
        // gone.
        activity.getSlidingMenu().removeIgnoredViews();
    }

    @Override
    public void onError(int error) {
        showErrorDialog();
    }
}
