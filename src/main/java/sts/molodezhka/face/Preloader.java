/*
 * Wraps a content view and a loading overlay in one RelativeLayout and switches between three
 * visual states: loading, content and error. init first themes the content's text colours, photo
 * frame, background and list divider from ImageLoader keys (skipped for SplashActivity), then
 * builds the wrapper with the content underneath and the centred overlay on top. Callers put
 * getView() into their layout and call loadStarted, loadFinished or showError as a load
 * progresses. The overlay's reload button forwards to the OnReloadPressed callback given at
 * construction.
 */
package sts.molodezhka.face;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.fragments.SplashActivity;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.LoggerUtil;
import sts.molodezhka.helpers.loader.Utils;

public class Preloader {
    private View reload;
    private  RelativeLayout errorWindow;
    private ProgressBar preloader;
    /**
     * Content shown after a successful load; init moves it into mParent and the state methods
     * toggle its visibility.
     */
    private View secondView;
    private Activity mActivity;
    /**
     * Root returned by getView, holding secondView underneath the loading overlay.
     */
    private RelativeLayout mParent;

    private OnReloadPressed mOnReloadListener;

    public Preloader(Activity activity,View secondView,OnReloadPressed onReloadListener) {
        // Uses R.layout.preloader_update as the overlay. Any layout passed to the other
        // constructor must likewise contain the ids preloader, afterLoad and updateButton, because
        // init looks them up and attaches a click listener to updateButton.
        this.init(activity, R.layout.preloader_update, secondView, onReloadListener);
    }

    public Preloader(Activity activity, int firstView, View secondView, OnReloadPressed onReloadListener) {
        this.init(activity, firstView, secondView, onReloadListener);
    }

    /**
     * Meant to run once per instance. secondView must not already have a parent, since adding it
     * to mParent throws if it belongs to another ViewGroup.
     */
    @SuppressLint("NewApi")
    public void init(Activity activity,int firstView, View secondView, OnReloadPressed onReloadListener){
        mActivity = activity;
        mOnReloadListener = onReloadListener;
        this.secondView = secondView;
		/* Applying theme colors and drawables to the content view */
        MolodezhkaApplication app = (MolodezhkaApplication) activity.getApplication();
        // Theming is skipped for the splash screen. Every other activity gets ImageLoader values
        // applied to whichever of the known child ids exist in secondView; missing ids are simply
        // left alone.
        if(!(activity instanceof SplashActivity)){
            LoggerUtil.i("activity instanceof splashactivity");
            ImageLoader imageLoader = MolodezhkaApplication.getImgLoader();
            // Each key has its own try block catching Throwable, so a missing key or a view of an
            // unexpected type only logs, and the later steps still run. A colour of 0 is read as
            // unset and keeps the layout's own colour.
            try {

                TextView title = (TextView) secondView.findViewById(R.id.textViewTitle);
                int titleColor = imageLoader.getColorIntByKey(Utils.JsonTag.DetailsColorNameText);
                if (titleColor != 0 && title != null) {
                    title.setTextColor(titleColor);
                }

            } catch (Throwable ex) {
 				Log.e("TAG", " Set tag DetailsColorNameText: Exception:" + ex.getMessage());
            }

            try {
                TextView additional = (TextView) secondView.findViewById(R.id.textViewDate);
                int additionalColor = imageLoader.getColorIntByKey(Utils.JsonTag.DetailsColorAdditional);
                if (additionalColor != 0 && additional != null) {
                    additional.setTextColor(additionalColor);
                }
            } catch (Throwable ex) {
                Log.e("TAG", " Set tag DetailsColorAdditional for date: Exception:" + ex.getMessage());
            }

            try {
                TextView actor = (TextView) secondView.findViewById(R.id.textViewActor);
                int additionalColor = imageLoader.getColorIntByKey(Utils.JsonTag.DetailsColorAdditional);
                if (additionalColor != 0 && actor != null) {
                    actor.setTextColor(additionalColor);
                }
            } catch (Throwable ex) {
                Log.e("TAG", " Set tag DetailsColorAdditional for actor: Exception:" + ex.getMessage());
            }

            try {
                TextView description = (TextView) secondView.findViewById(R.id.textViewContent);
                int descriptionColor = imageLoader.getColorIntByKey(Utils.JsonTag.DetailsColorDescriptionText);
                if (descriptionColor != 0 && description != null) {
                    description.setTextColor(descriptionColor);
                }
            } catch (Throwable ex) {
  				Log.e("TAG", " Set tag DetailsColorDescriptionText: Exception:" + ex.getMessage());
            }

            try {

                String topColor = imageLoader.getStringByKey(Utils.JsonTag.ListColorBorder);
                String bottomColor = imageLoader.getStringByKey(Utils.JsonTag.ListColorBorderActive);
                FrameImageView iv = (FrameImageView)secondView.findViewById(R.id.imagePreview);
                if(iv != null) {
                    iv.setColorFrames(topColor, bottomColor);
                }

            } catch (Throwable ex) {
 				Log.e("TAG", " Set tag ListColorBorder: Exception:" + ex.getMessage());
            }

            try {

                RelativeLayout layout = (RelativeLayout) secondView.findViewById(R.id.relativeLayoutFragment);
                // Unlike the text colours, this value is applied even when it is 0, which makes
                // the background fully transparent.
                int color = imageLoader.getColorIntByKey(Utils.JsonTag.ListColorBackground);
                if(layout != null) {
                    layout.setBackgroundColor(color);
                }

            } catch (Throwable ex) {
  				Log.e("TAG", " Set tag ListColorBackground: Exception:" + ex.getMessage());
            }

            try {

                ListView lView = (ListView) secondView.findViewById(R.id.listView);
                Drawable listDividerDrawable = imageLoader.getDrawableByKey(Utils.JsonTag.ListDivider);
                if(lView != null){
                    lView.setDivider(listDividerDrawable);
                }

            } catch (Throwable ex) {
  				Log.e("TAG", " Set tag ListDivider: Exception:" + ex.getMessage());
            }

            try {

                // Targets the same imagePreview as the ListColorBorder block. Because this block
                // runs later, when both pairs load, the photo-border colours are the ones left on
                // the view.
                String topColor = MolodezhkaApplication.imgLoader.getStringByKey(Utils.JsonTag.DetailsColorPhotoBorder);
                String bottomColor = MolodezhkaApplication.imgLoader.getStringByKey(Utils.JsonTag.DetailsColorPhotoBorderActive);

                FrameImageView imagePreview = (FrameImageView)secondView.findViewById(R.id.imagePreview);
                if(imagePreview != null) imagePreview.setColorFrames(topColor, bottomColor);

            } catch (Throwable ex) {
                Log.e("TAG", "Exception set tag DetailsColorPhotoBorder:" + ex.getMessage());
            }
        }


		/* Creating a parent view for correct display */
        mParent = new RelativeLayout(activity);


        // View.setBackground exists only from API 16 (Jelly Bean), so older devices use the
        // deprecated setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mParent.setBackgroundDrawable(secondView.getBackground());
        } else {
            mParent.setBackground(secondView.getBackground());
        }


        RelativeLayout.LayoutParams lpFirst = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // One MATCH_PARENT params object serves both the wrapper and the content, so the content
        // fills the wrapper.
        mParent.setLayoutParams(lpFirst);
        secondView.setLayoutParams(lpFirst);
        // The content is added first so that the overlay added at the end of init is drawn above
        // it.
        mParent.addView(secondView);

		/* Load first view */
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a root, so the layout's own root params are dropped; the WRAP_CONTENT
        // params below replace them to centre the overlay.
        View loadingLayout = inflater.inflate(firstView, null);

		/* Setting layout params for centering */
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		/* Setting new layout */
        loadingLayout.setLayoutParams(lp);

		/* Initialisation view variables */
        preloader = (ProgressBar) loadingLayout.findViewById(R.id.preloader);
        errorWindow = (RelativeLayout) loadingLayout.findViewById(R.id.afterLoad);
        reload = loadingLayout.findViewById(R.id.updateButton);
        // The listener field is read at click time, so it must be non-null by the first press.
        reload.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnReloadListener.onPressed();
            }
        });

		/* Add the loading view on top of the content view */
        mParent.addView(loadingLayout);

    }

    public View getView() {
        return mParent;
    }


    /**
     * Shows the spinner and hides the error panel and the content. Each of the three state methods
     * sets one view VISIBLE and the other two GONE, so after any call exactly one is shown.
     */
    public void loadStarted()  {
        preloader.setVisibility(View.VISIBLE);
        errorWindow.setVisibility(View.GONE);
        secondView.setVisibility(View.GONE);
    }
    public void loadFinished() {
        preloader.setVisibility(View.GONE);
        errorWindow.setVisibility(View.GONE);
        secondView.setVisibility(View.VISIBLE);
    }
    /**
     * Hides the spinner and the content and shows the error panel, whose updateButton fires the
     * OnReloadPressed callback.
     */
    public void showError() {
        preloader.setVisibility(View.GONE);
        errorWindow.setVisibility(View.VISIBLE);
        secondView.setVisibility(View.GONE);
    }

    /**
     * Implemented by the owner to react to the overlay's reload button; the click handler set up
     * in init calls it on the UI thread.
     */
    public interface OnReloadPressed {
        public void onPressed();
    }

}
