/*
 * Shows one WhoIs widget: a name, a description that a less/more button can extend with extra
 * text, and either one photo or a pager of photos that open a link when tapped. Construction first
 * runs onCreate from the base constructor to inflate the layout and find the child views. The
 * widget is then stored and fillWidgetView fills everything from it. The expand flag and the
 * active pager page are kept in WidgetStateStorage under the widget id. fillWidgetView reads them
 * and the button and page listeners save them, so they persist across update calls during the
 * session.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.RaltevioManager;
import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;
import ru.vellanix.apps.secondScreen.SimplePagerAdapter;
import ru.vellanix.apps.secondScreen.ViewPagerWithIndicator;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.WhoIsWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class WhoIsWidgetView extends WidgetView{
	/**
	 * No initializers here on purpose. onCreate fills these from within the base constructor, and
	 * an initializer would run afterwards and reset them.
	 */
	private TextView mName, mText;
	private ImageView mPhoto;
	private ViewGroup mPhotoContainer;
	private ViewPagerWithIndicator mPager;
	private ExpandButton mLessMoreBtn;
	private WhoIsWidget mWidget;
	private int mDisplayWidth;
	private PhotoFetcher mPhotoFetcher;
	private OnClickListener mOnImageClickListener;

	/**
	 * mWidget stays null, so update must be called before the view is filled or its listeners
	 * fire.
	 */
	public WhoIsWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
		super(context, widgetStateStorage);
	    super.setType(BaseWidget.WidgetType.WhoIs);
	}
	  
	/**
	 * Throws RuntimeException with TYPE_ERROR when the widget is not a WhoIs widget, before the
	 * cast.
	 */
	public WhoIsWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
		this(context,  widgetStateStorage);
		if (!widgetInfo.getType().equals(BaseWidget.WidgetType.WhoIs))
			throw new RuntimeException(TYPE_ERROR);
		mWidget = (WhoIsWidget) widgetInfo;
		fillWidgetView();
	}

	@Override
	protected void onCreate(ViewGroup parent) {
		mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
		// Because attachToRoot is true, the returned view is parent, which is this view. The
		// findViewById calls below search everything inflated.
		View v =  LayoutInflater.from(getContext()).inflate(R.layout.widget_who_is, parent, true);
		mPhotoContainer = (ViewGroup) v.findViewById(R.id.photoContainer);
		mText = (TextView) v.findViewById(R.id.description);
		mName = (TextView) v.findViewById(R.id.name);
		mLessMoreBtn = (ExpandButton) v.findViewById(R.id.lessMoreBtn);
		setOnLessMoreBtnClickListener(mLessMoreBtn);
	    final Resources res = getContext().getResources();
        // Pixel width of the screen, used as the target width when loading a single photo.
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
	}
	  
	private void setOnLessMoreBtnClickListener(Button button){
		button.setOnClickListener(new OnClickListener() {
	  	    public void onClick(View v) {
	  	    	// Uses the button's current isExpand. Collapsed shows the description alone.
	  	    	// Expanded shows the description, treated as empty when null, then a newline and
	  	    	// the more text. For example, "Actor" and "Bio" give "Actor\nBio".
	  	    	if(!mLessMoreBtn.isExpand())
	  	    		mText.setText(mWidget.getDescription());
	  	    	else
	  	    		mText.setText((mWidget.getDescription() == null ? "" : mWidget.getDescription())+"\n"+mWidget.getMore());
	  	    	// Stored per widget id and read back by fillWidgetView.
	  	    	getWidgetStateStorage().saveSessionBooleanParameter(mWidget.getId(), "isExpand", mLessMoreBtn.isExpand());

	  	  }
	    });
	  	  
	}
	  
    /**
     * Points this view at a different WhoIs widget, checking the type as the constructor does. It
     * then refills all child views and returns this view.
     */
    public WidgetView update(BaseWidget widgetInfo){
    	if (!widgetInfo.getType().equals(BaseWidget.WidgetType.WhoIs))
    		throw new RuntimeException(TYPE_ERROR);
        this.mWidget = (WhoIsWidget) widgetInfo;
        fillWidgetView();
        return this;
    }
    
	/**
	 * Built lazily and reused by both the single photo and the pager adapter. Because it reads
	 * mPager and mWidget when tapped, it follows later update calls and mode switches.
	 */
	private OnClickListener getOnImageClickListener() {
		if (mOnImageClickListener == null) {
			mOnImageClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = 0;
					// In single-photo mode mPager is null and the first image is used.
					if (mPager != null)
						index = mPager.getCurrentItem();
					BaseWidget.BaseImage[] images = mWidget.getImages();
					// No action when the current index is outside the image array.
					if (images != null && images.length > index){
                        Utils.openLink(getContext(), images[index].getLinkUrl());
                        RaltevioManager.INSTANCE.requestForPixel(images[index].getRaltevioUrl());
					}
				}
			};
		}
		return mOnImageClickListener;
	}


	private void fillWidgetView(){
		// Re-evaluated now that mWidget is known. The calls during construction had no widget and
		// kept the share button enabled.
		changeShareButtonState();
		//set statuses
		Boolean isExpand = getWidgetStateStorage().getSessionBooleanParameter(mWidget.getId(), "isExpand");
    	// Collapsed by default when no state has been saved for this widget.
    	if(isExpand==null)
    		isExpand = false;
	  	mLessMoreBtn.setInitialState();
	    //set values
	    if(TextUtils.isEmpty(mWidget.getName()))
	    	mName.setVisibility(View.GONE);
	    else{
			mName.setVisibility(View.VISIBLE);
			mName.setText(mWidget.getName());
	    }
	    final String description = mWidget.getDescription() == null ? "" : mWidget.getDescription();
	    // Hidden only when the description and the more text are both empty.
	    if(TextUtils.isEmpty(description) && TextUtils.isEmpty(mWidget.getMore()))
	    	mText.setVisibility(View.GONE);
	    else {
		    mText.setVisibility(View.VISIBLE);
		    mText.setText(description);
	    }
	    // Overrides the text set just above so that it matches the restored state. When collapsed,
	    // the raw description is used.
	    mText.setText(isExpand ? description + "\n" + mWidget.getMore() : mWidget.getDescription());
	    //setVisibilityOfLessMoreBtn
	    mLessMoreBtn.setVisibility(mWidget.getMore()==null? View.GONE: View.VISIBLE);
	    mLessMoreBtn.setExpandState(isExpand);
	    //set img
	    fillImage();
	}

	private void fillImage() {
		BaseWidget.BaseImage[] imgs = mWidget.getImages();
		// Null hides the photo area. Two or more images use the pager and one image uses a single
		// view. An empty array hides the area but keeps the previous child views.
		if (imgs == null) {
			mPhotoContainer.setVisibility(View.GONE);
		} else {
			mPhotoContainer.setVisibility(View.VISIBLE);
			SimplePagerAdapter adapter;
			if (imgs.length > 1) {
				// Only one of the pager and the photo view exists at a time. Switching clears the
				// container and drops the other reference.
				if (mPager == null){
					mPhotoContainer.removeAllViews();
					mPhoto = null;
					mPager = new ViewPagerWithIndicator(getContext());
					mPhotoContainer.addView(mPager);
					adapter = new SimplePagerAdapter();
					mPager.setAdapter(adapter);
				}
				else adapter = (SimplePagerAdapter) mPager.getAdapter();
				// The images and the indicator count are refreshed on every fill, whether the
				// pager is new or reused.
				adapter.setImages(imgs, getOnImageClickListener());
				if (imgs != null)
					mPager.createIndicators(imgs.length);
				final Integer page = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "activePage");
				// Jumps to the saved page without smooth scrolling, or to page 0 when none is
				// saved.
				mPager.setCurrentItem(page == null ? 0 : page, false);
				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int arg0) {
						// Records each selected page so that the next fill restores it.
						getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "activePage", arg0);
					}
				});
			} else if (imgs.length > 0) {
				if (mPhoto == null) {
					mPhotoContainer.removeAllViews();
					// Clearing mPager makes clicks and sharing use image 0.
					mPager = null;
					mPhoto = new RecyclingImageView(getContext());
					mPhoto.setClickable(true); 
					mPhoto.setOnClickListener(getOnImageClickListener());
					mPhotoContainer.addView(mPhoto);
				}
				// Loads only the first image, at the screen width.
				mPhotoFetcher.loadPhoto(imgs[0], mPhoto, mDisplayWidth, 0, false);
			} else {
				mPhotoContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public BaseWidget getWidgetInfo() {
		return mWidget;
	}

	@Override
	public String getTextForSharing() {
		// Name, description and more text joined with newlines by Utils.concatStrings.
		return Utils.concatStrings(mWidget.getName(), "\n", mWidget.getDescription(), "\n", mWidget.getMore());
	}

	@Override
	public String getImageUrlForSharing() {
        BaseWidget.BaseImage[] images = mWidget.getImages();
        // mPager's declared type picks the ViewPagerWithIndicator overload, which returns image 0
        // when the pager is null.
        return getCurrentImageUrl(images, mPager);
	}
	
	@Override
	protected long getUid(){
		// Same id that keys the session state and the WIDGET_UID extra on sharing.
		return mWidget.getId();
	}
	

	
}
