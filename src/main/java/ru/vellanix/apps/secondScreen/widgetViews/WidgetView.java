/*
 * Base for the widget views: a RelativeLayout whose content comes from the subclass's onCreate and
 * whose share button is wired here. Every constructor ends in the four-argument one. That
 * constructor stores the state storage, calls onCreate(this) before any subclass constructor body
 * runs, and then looks up share_btn in the inflated content. changeShareButtonState hides and
 * disables that button for widgets marked unshareable. Otherwise it shows the button with a
 * listener that starts ShareActivity with the subclass's image URL, text, type and uid. The static
 * getCurrentImageUrl overloads pick the image URL for the current pager page.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ru.vellanix.apps.secondScreen.Social.ShareActivity;
import ru.vellanix.apps.secondScreen.Social.Shareable;
import ru.vellanix.apps.secondScreen.ViewPagerWithIndicator;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

import sts.molodezhka.R;

public abstract class WidgetView extends RelativeLayout implements Shareable {
	private static final String TAG = "WidgetView";
    /**
     * Message that subclasses throw when given a widget of the wrong type.
     */
    public static final String TYPE_ERROR = "Type of widgetInfo is not equal type of WidgetView";
    private BaseWidget.WidgetType mType;
    private View mShareButton;
    private WidgetStateStorage mWidgetStateStorage;

    /**
     * Called from the base constructor, so subclass constructor arguments and field initializers
     * are not yet in effect when it runs.
     */
    protected abstract void onCreate(ViewGroup parent);
    public abstract WidgetView update(BaseWidget widgetInfo);
    public abstract BaseWidget getWidgetInfo();
    protected abstract long getUid();

    public WidgetView(Context context, AttributeSet attrs, WidgetStateStorage widgetStateStorage) {
		this(context, attrs, 0, widgetStateStorage);
		// Each chained constructor calls this again. While subclass fields are unset,
		// getWidgetInfo may return null, which leaves the button shown and enabled; each view
		// calls it again once its widget is set.
		changeShareButtonState();
	}

	public WidgetView(Context context, WidgetStateStorage widgetStateStorage) {
		this(context, null, widgetStateStorage);
        changeShareButtonState();
	}

	public WidgetView(Context context, AttributeSet attrs, int defStyle, WidgetStateStorage widgetStateStorage) {
		super(context, attrs, defStyle);
        mWidgetStateStorage = widgetStateStorage;
		// onCreate must inflate into this view first; the share button lookup below can only find
		// it afterwards.
		onCreate(this);
		mShareButton = findViewById(R.id.share_btn);
		changeShareButtonState();
	}

    public void changeShareButtonState() {
        final BaseWidget info = this.getWidgetInfo();
        // If the layout has no share_btn, this method does nothing.
        if (mShareButton != null) {
            // A null widget counts as shareable.
            if(info != null && !info.isShareable()) {
                mShareButton.setVisibility(INVISIBLE);
                mShareButton.setEnabled(false);
            } else {
                mShareButton.setVisibility(VISIBLE);
                mShareButton.setEnabled(true);
                // Each call sets a new listener, replacing the previous one.
                setOnShareBtnClickListener(mShareButton);
            }
        }
    }

    public BaseWidget.WidgetType getType(){
        return this.mType;
    }
    public void setType(BaseWidget.WidgetType type){
        this.mType = type;
    }

    public WidgetStateStorage getWidgetStateStorage(){
        return  mWidgetStateStorage;
    }

    private void setOnShareBtnClickListener(View shareBtn){
        shareBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ShareActivity.class);
                // All extras are read at click time, so they reflect the widget and page shown
                // then.
                intent.putExtra("IMAGE_URL", getImageUrlForSharing());
                intent.putExtra("Share_TEXT", getTextForSharing());
                // The type comes from setType, which the subclass constructors call.
                intent.putExtra("WIDGET_TYPE", getType().toString());
                intent.putExtra("WIDGET_UID", getUid());
                getContext().startActivity(intent);
                Log.e(TAG, "This widget is " + getType());
            }
        });
    }

    /**
     * Returns the first image's getAndropad, or null for a null or empty array.
     */
    protected static String getCurrentImageUrl(BaseWidget.BaseImage[] images) {
        String currentImageUrl = null;
        if (images != null && images.length >= 1){
            currentImageUrl = images[0].getAndropad();
        }
        return currentImageUrl;
    }

    /**
     * Uses the pager's current item only when there are at least two images and a pager exists;
     * otherwise it uses index 0. For example, three images with the pager on item 2 give
     * images[2].
     */
    protected static String getCurrentImageUrl(BaseWidget.BaseImage[] images, ViewPager pager) {
        String currentImageUrl = null;
        if (images != null && images.length >= 1){
            int indx = 0;
            if(images.length > 1 && pager != null)
                indx = pager.getCurrentItem();
            currentImageUrl = images[indx].getAndropad();
        }
        return currentImageUrl;
    }
    /**
     * Calls whose argument is declared as ViewPagerWithIndicator resolve here. A null pager
     * delegates to the first-image version. Otherwise the current item is used whenever there is
     * more than one image.
     */
    protected static String getCurrentImageUrl(BaseWidget.BaseImage[] images, ViewPagerWithIndicator pager) {
        String currentImageUrl = null;
        if (pager == null){
            currentImageUrl = getCurrentImageUrl(images);
        } else {
            if (images != null && images.length >= 1){
                int indx = 0;
                if(images.length > 1)
                    indx = pager.getCurrentItem();
                currentImageUrl = images[indx].getAndropad();
            }
        }
        return currentImageUrl;
    }
}
