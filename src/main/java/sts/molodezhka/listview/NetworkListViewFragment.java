/*
 * Shows a network-backed list whose adapter comes from a factory. The adapter wraps mEntries and
 * is attached to a ListView found in the activity. Pages are requested through an
 * OnLoadPageListener: once when the activity is created and the list is empty, and again from
 * EndlessScrollListener whenever the user scrolls near the end. Request errors and bad JSON show
 * button dialogs that set mInError, and that flag stops the automatic first load on later
 * recreations. setPageLoadListener must be called before onActivityCreated runs.
 */
package sts.molodezhka.listview;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import ru.vellanix.apps.secondScreen.Utils;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.face.BaseSlidingFragmentActivity;
import sts.molodezhka.face.SmartSherlockFragment;

/**
 * T is the adapter the factory builds over items of U. V is the hosting activity type passed on to
 * SmartSherlockFragment.
 */
public class NetworkListViewFragment<T extends NetworkListViewAdapter<U>, U, V extends BaseSlidingFragmentActivity<?>> extends SmartSherlockFragment<V> {
    public ListView mLv;
    public T mAdapter;
    private NetworkListViewAdapterFactory<U, T> factory;
    /**
     * The view id is looked up in the activity's view hierarchy, not the fragment's own view.
     */
    public int lvResId;
    private boolean mHasData = false;
    /**
     * Set by both dialogs and never cleared in this class.
     */
    private boolean mInError = false;
    /**
     * Handed to the factory as the adapter's list. Because it lives on the fragment instance, it
     * survives view recreation, and a non-empty list skips the first load.
     */
    public ArrayList<U> mEntries = new ArrayList<U>();

    /**
     * The four constructors differ only in whether a menu layout id is passed to the superclass
     * and whether the ListView id is given; when it is not, the id defaults to R.id.listView.
     */
    public NetworkListViewFragment(int catnum, int menuLayoutId, NetworkListViewAdapterFactory<U, T> aFactory, int aListViewResId){
        super(catnum, menuLayoutId);
        factory = aFactory;
        lvResId = aListViewResId;
    }

    public NetworkListViewFragment(int catnum, int menuLayoutId, NetworkListViewAdapterFactory<U, T> aFactory) {
        super(catnum, menuLayoutId);
        factory = aFactory;
        lvResId = R.id.listView;
    }

    public NetworkListViewFragment(int catnum, NetworkListViewAdapterFactory<U, T> aFactory) {
        super(catnum);
        factory = aFactory;
        lvResId = R.id.listView;
    }

    public NetworkListViewFragment(int catnum, NetworkListViewAdapterFactory<U, T> aFactory, int aListViewResId) {
        super(catnum);
        factory = aFactory;
        lvResId = aListViewResId;
    }

    /**
     * Called from onActivityCreated and from the scroll listener, neither of which checks it for
     * null.
     */
    private OnLoadPageListener loadPage;

    public void setPageLoadListener(OnLoadPageListener aLoadPage) {
        loadPage = aLoadPage;
    }

    public interface OnLoadPageListener {
        void onLoadPage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.onCreate(savedInstanceState);
        // A fresh adapter is built on each call over the same mEntries, using the app-wide Volley
        // image loader and a resource id of 0.
        mAdapter = factory.create(activity, 0, mEntries, MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getImageLoader());
        mLv = ((ListView) activity.findViewById(lvResId));
        mLv.setAdapter(mAdapter);
        // A new listener starts with its page counters at zero, so paging state is not carried
        // over from a previous view.
        mLv.setOnScrollListener(new EndlessScrollListener());
        brandThisScreen();
        // After an error dialog has set mInError, or when the entries are still held (back from
        // the back stack), the first page is not requested again.
        mHasData = !mEntries.isEmpty();
        if (!mHasData && !mInError) {
            loadPage.onLoadPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every Volley error goes to showErrorDialog, which only shows a dialog when there is no
     * connection.
     */
    @Override
    public Response.ErrorListener reqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorDialog();
            }

        };
    }

    @Override
    public void showErrorDialog() {
        if (isAlive()) {
            // The dialog appears only when the secondScreen Utils check returns false; other
            // failures show nothing here and leave mInError unset.
            if (!Utils.checkNetworkConnection(getActivity())) {
                mInError = true;
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                // Any dialog already tagged "dialog" is removed in the same transaction, so only
                // one is ever shown.
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                // Adding the transaction to the back stack lets the close button's onBackPressed
                // pop the dialog.
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogFragment newFragment = new ErrorDialogFragment(this);
                ft.add(newFragment, "dialog");
                // Lets the commit go through even after the activity has saved its state, at the
                // cost of the transaction possibly being lost on restore.
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void showBadJsonDialog() {
        if (isAlive()) {
            // Unlike the network dialog, this one has no connectivity check and appears whenever
            // the fragment is alive.
            mInError = true;
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            DialogFragment newFragment = new BadJsonDialogFragment(this);
            ft.add(newFragment, "dialog");
            ft.commitAllowingStateLoss();
        }
    }

    private boolean isAlive() {
        // isAdded is checked first, so getActivity is not null when isFinishing is called.
        return isAdded() && !getActivity().isFinishing();
    }

    //--------------------NESTED CLASSES----------------------------------------------------------

    //dialogboxes stuff--------------------------------------------------------------------------

    public static class ButtonDialogFragment extends SherlockDialogFragment {
        /**
         * These fields are filled only by the argument constructors and by setButtonParams; the
         * no-argument constructor leaves them unset.
         */
        public FragmentActivity activity;
        Context context;
        String titleText;
        String contentText;
        ButtonParam[] buttonParams;

        public ButtonDialogFragment() {
            // Empty constructor is required for DialogFragment
        }

        public ButtonDialogFragment(FragmentActivity aActivity, String aTitleText, String aContentText) {
            activity = aActivity;
            titleText = aTitleText;
            contentText = aContentText;
            context = activity.getBaseContext();
        }

        public ButtonDialogFragment(Fragment aActivity, String aTitleText, String aContentText) {
            this(aActivity.getActivity(), aTitleText, aContentText);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Shows the dialog without the platform frame, so only the custom_dialog layout and
            // DialogTheme are visible.
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.custom_dialog, container, false);
            TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
            textViewTitle.setText(titleText);
            textViewTitle.setTypeface(MolodezhkaVolley.getHelveticaNeueLight());

            TextView textViewcontent = (TextView) v.findViewById(R.id.textViewContent);
            textViewcontent.setText(contentText);
            textViewcontent.setTypeface(MolodezhkaVolley.getHelveticaNeueLight());

            LinearLayout btnLL = (LinearLayout) v.findViewById(R.id.buttonContainer);
            // Clears whatever the layout placed in the container so that only the buttons built
            // from buttonParams appear.
            btnLL.removeAllViews();

            if (buttonParams != null) {
                for (ButtonParam eachButtonParam : buttonParams) {
                    Button button = new Button(context);

                    // -1 is MATCH_PARENT, and with weight 1 every button takes an equal share of
                    // the container.
                    button.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 1f));
                    if (eachButtonParam.clickListener != null) {
                        button.setOnClickListener(eachButtonParam.clickListener);
                    } else {
                        // A ButtonParam without a listener closes through the back press, which
                        // pops the back-stacked dialog.
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.onBackPressed();
                            }
                        });
                    }
                    button.setText(eachButtonParam.text);
                    button.setTextSize(20);
                    button.setTextColor(MolodezhkaVolley.getContext().getResources().getColor(R.color.dialog_text_new));

                    // Tags are 1-based positions in the row. With three buttons the tags are 1, 2
                    // and 3, which setPressedButton maps to the left, middle and right shapes.
                    int tag = btnLL.getChildCount() + 1;
                    setPressedButton(tag, button, false);
                    button.setTag(new Integer(tag));
                    button.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent e) {
                            Integer tag = (Integer) v.getTag();
                            // DOWN and MOVE show the pressed shape; any other action, such as UP
                            // or CANCEL, clears it. Returning false leaves the click listener free
                            // to fire.
                            if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
                                setPressedButton(tag, v, true);
                            } else {
                                setPressedButton(tag, v, false);
                            }
                            return false;
                        }
                    });
                    button.setTypeface(MolodezhkaVolley.getHelveticaNeueLight());
                    btnLL.addView(button);
                }
            }
            return v;
        }

        public void setButtonParams(ButtonParam[] aButtonParams) {
            buttonParams = aButtonParams;
        }

        /**
         * Picks a shape from the button's position: with two buttons, tag 1 gets the left shape
         * and tag 2 the right; a lone button gets the one-button shape; any inner tag gets the
         * middle shape. buttonParams must be non-null, which holds because it is only called
         * inside the null check in onCreateView.
         */
        final void setPressedButton(int tag, View v, boolean aIsPressed) {
            if (aIsPressed) {
                if (tag == 1 && buttonParams.length > 1) {
                    setBackgroundSDK(v, R.drawable.dialog_background_left_button_shape);
                } else if (tag == 1 && buttonParams.length == 1) {
                    setBackgroundSDK(v, R.drawable.dialog_background_one_button_shape);
                } else if (tag == buttonParams.length) {
                    setBackgroundSDK(v, R.drawable.dialog_background_right_button_shape);
                } else {
                    setBackgroundSDK(v, R.drawable.dialog_background_middle_button_shape);
                }
            } else {
                setBackgroundSDK(v, 0);
            }
        }

        /**
         * A resId of 0 clears the background; any other value is loaded as a drawable.
         */
        private void setBackgroundSDK(View v, int resId) {
            if (Build.VERSION.SDK_INT < 16) {
                if (resId != 0) {
                    v.setBackgroundDrawable(v.getContext().getResources().getDrawable(resId));
                } else {
                    v.setBackgroundDrawable(null);
                }
            } else {
                if (resId != 0) {
                    v.setBackgroundDrawable(v.getContext().getResources().getDrawable(resId));
                } else {
                    v.setBackgroundDrawable(null);
                }
            }
        }

        /**
         * Text for one dialog button and an optional click listener; a null listener means the
         * button closes through a back press.
         */
        public static class ButtonParam {
            String text;
            View.OnClickListener clickListener;

            public ButtonParam(String aText, View.OnClickListener aClickListener) {
                text = aText;
                clickListener = aClickListener;
            }
        }

    }

    public static class BadJsonDialogFragment extends ButtonDialogFragment {
        public BadJsonDialogFragment() {
            super();
        }

        /**
         * Title, content and button text come from the fragment's resources. The close button
         * presses back through the activity field that the superclass constructor set.
         */
        public BadJsonDialogFragment(Fragment fragment) {
            super(fragment, fragment.getResources().getString(R.string.json_error_title), fragment.getResources().getString(R.string.json_error_content));
            setButtonParams(new ButtonParam[]{new ButtonParam(fragment.getResources().getString(R.string.alert_close_button), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            })});
        }

    }

    public static class ErrorDialogFragment extends ButtonDialogFragment {

        public ErrorDialogFragment() {
            super();
        }

        /**
         * Delegates to the activity constructor, so the fragment must already be attached when
         * this is called.
         */
        public ErrorDialogFragment(Fragment fragment) {
            this(fragment.getActivity());
        }

        public ErrorDialogFragment(FragmentActivity act) {
            super(act, act.getResources().getString(R.string.network_error_title), act.getResources().getString(R.string.network_error_content));
            setButtonParams(new ButtonParam[]{new ButtonParam(act.getResources().getString(R.string.alert_close_button), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            })});
        }
    }

    /**
     * An inner class, so it can reach the enclosing fragment's loadPage. Each time the item count
     * grows, it counts a page as loaded, and it asks for the next page once the last visible row
     * is within visibleThreshold rows of the end.
     */
    public class  EndlessScrollListener implements AbsListView.OnScrollListener {
        // The minimum number of items to have below your current scroll position
        // before loading more.
        private int visibleThreshold = 5;
        // The current offset index of data you have loaded
        private int currentPage = 0;
        // The total number of items in the dataset after the last load
        private int previousTotal = 0;
        // True if we are still waiting for the last set of data to load.
        private boolean loading = true;

        public EndlessScrollListener() {
        }
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // If it’s still loading, we check to see if the dataset count has
            // changed, if so we conclude it has finished loading and update the current page
            // number and total item count.
            if (loading) {
                // loading starts true and previousTotal starts at 0, so the first time items
                // appear they count as page 1 without a request being made. If a load adds no
                // items, loading stays true and this listener asks for nothing more.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }

            // If it isn’t currently loading, we check to see if we have breached
            // the visibleThreshold and need to reload more data.
            // If we do need to reload some more data, we execute onLoadPage to fetch the data.

            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                loadPage.onLoadPage();
                loading = true;
            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        /**
         * Counts how many times the item count has grown while loading, including the initial
         * fill.
         */
        public int getCurrentPage(){
            return currentPage;
        }
    }

}
