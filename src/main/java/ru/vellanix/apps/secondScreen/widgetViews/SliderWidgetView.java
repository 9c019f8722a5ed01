/*
 * Binds a slider widget's title, description and images into an inflated layout. Several images
 * get a paging carousel with indicators, and a single image gets one clickable image view.
 * onCreate inflates the layout and caches its views. The data-taking constructor and update both
 * check the widget type, store the widget and run fillWidgetView, which fills the texts and then
 * fillImage. The selected page is saved per widget id in the session store, so a refill returns to
 * it. One shared click listener picks the image by the pager's current item, or index 0 without a
 * pager.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.RaltevioManager;
import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;
import ru.vellanix.apps.secondScreen.SimplePagerAdapter;
import ru.vellanix.apps.secondScreen.ViewPagerWithIndicator;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.SliderWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class SliderWidgetView extends WidgetView{
    
    private SliderWidget mWidget;
    private TextView mText;
    private TextView mTitle;
    private ViewGroup mPhotoContainer;
    private ImageView mPhoto;
    private ViewPagerWithIndicator mPager;
    private PhotoFetcher mPhotoFetcher;
    private int mDisplayWidth;
    /**
     * Created lazily by getOnImageClickListener and reused for both the pager adapter and the
     * single image view.
     */
    private View.OnClickListener mOnImageClickListener;

    public SliderWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.Slider);
    }
    
    /**
     * Throws RuntimeException with TYPE_ERROR for any non-Slider widget before the cast.
     * fillWidgetView then dereferences the views cached in onCreate, so those must already be set
     * here.
     */
    public SliderWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
        this(context, widgetStateStorage);
        if(!widgetInfo.getType().equals(BaseWidget.WidgetType.Slider))
            throw new RuntimeException(TYPE_ERROR);
        mWidget = (SliderWidget) widgetInfo;
        fillWidgetView();
    }

    
    @Override
    protected void onCreate(ViewGroup parent) {
        mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_slider, parent, true);
        mPhotoContainer = (ViewGroup)v.findViewById(R.id.photoContainer);
        mText = (TextView)v.findViewById(R.id.description);
        mTitle = (TextView)v.findViewById(R.id.title);
        Resources res = getContext().getResources();
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
    }

    
    @Override
    public WidgetView update(BaseWidget widgetInfo) {
        if(!widgetInfo.getType().equals(BaseWidget.WidgetType.Slider))
            throw new RuntimeException(TYPE_ERROR);
        mWidget = (SliderWidget) widgetInfo;
        fillWidgetView();
        return this;
    }
    
    private void fillWidgetView() {
        changeShareButtonState();
        if(TextUtils.isEmpty(mWidget.getTitle()))
            mTitle.setVisibility(View.GONE);
        else{
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(mWidget.getTitle());
        }
        
        if(TextUtils.isEmpty(mWidget.getDescription()))
            mText.setVisibility(View.GONE);
        else{
            mText.setVisibility(View.VISIBLE);
            mText.setText(mWidget.getDescription());
        }
        fillImage();
    }
    
    private void fillImage() {
        final BaseWidget.BaseImage[] imgs = mWidget.getImages();
        if(imgs == null)
            mPhotoContainer.setVisibility(View.GONE);
        else{
            mPhotoContainer.setVisibility(View.VISIBLE);
            // Two or more images use a pager and exactly one uses a plain image view. An empty
            // array falls to the last branch and hides the container, just as null does.
            if(imgs.length > 1){
                SimplePagerAdapter adapter;
                // The container holds one child at a time. Switching from single-image mode
                // removes the old image view and clears mPhoto, so a later one-image fill builds a
                // fresh one. An existing pager and its adapter are reused across updates.
                if(mPager == null){
                    mPhotoContainer.removeAllViews();
                    mPhoto = null;
                    mPager = new ViewPagerWithIndicator(getContext());
                    mPhotoContainer.addView(mPager);
                    adapter = new SimplePagerAdapter();
                    mPager.setAdapter(adapter);
                }else
                    adapter = (SimplePagerAdapter) mPager.getAdapter();
                adapter.setImages(imgs, getOnImageClickListener());
                mPager.createIndicators(imgs.length);
                // Restores the page saved under "activePage" for this widget id, or 0 if none was
                // saved, without scroll animation. For example, after the user reaches page 2 and
                // the widget is refilled, the pager reopens on page 2.
                Integer page = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "activePage");
                mPager.setCurrentItem(page != null ? page : 0, false);
                // A new listener replaces the old one on every fill, so its closure sees this
                // fill's imgs array. On the first fill it is attached after setCurrentItem, so
                // restoring the page does not trigger it.
                mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    
                    @Override
                    public void onPageSelected(int position) {
                        getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "activePage", position);
                        mWidget.setCurrentPage(position);
                        // The length check guards against a position beyond this fill's array. The
                        // getFolRaltevioUrl request is sent only while the widget's isFirstShown
                        // returns true for the page, and setFirstShown(position) follows it.
                        if(imgs.length > position && mWidget.isFirstShown(position)){
                            RaltevioManager.INSTANCE.requestForPixel(imgs[position].getFolRaltevioUrl());
                            mWidget.setFirstShown(position);
                        }
                    }
                    
                    @Override
                    public void onPageScrolled(int position,
                            float positionOffset, int positionOffsetPixels) {}
                    
                    @Override
                    public void onPageScrollStateChanged(int state) {}
                });
            }else if (imgs.length > 0) {
                if(mPhoto == null){
                    mPhotoContainer.removeAllViews();
                    // The click listener takes its index from mPager whenever it is non-null. A
                    // leftover detached pager would therefore supply its old current item instead
                    // of 0.
                    mPager = null;
                    mPhoto = new RecyclingImageView(getContext());
                    mPhoto.setClickable(true);
                    mPhoto.setOnClickListener(getOnImageClickListener());
                    mPhotoContainer.addView(mPhoto);
                }
                mPhotoFetcher.loadPhoto(imgs[0], mPhoto, mDisplayWidth, 0, false);
            }else 
                mPhotoContainer.setVisibility(View.GONE);
        }
    }
    
    private View.OnClickListener getOnImageClickListener(){
        if(mOnImageClickListener == null){
            mOnImageClickListener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Index 0 covers single-image mode, which has no pager. For example, with
                    // three images and the pager on page 1, a click opens images[1]'s link and
                    // requests its Raltevio URL.
                    int index = 0;
                    if(mPager != null)
                        index = mPager.getCurrentItem();
                    // Images are read from mWidget at click time, not captured, so the listener
                    // follows whatever widget update last set. The length check ignores clicks
                    // when the array is null or shorter than the index.
                    BaseWidget.BaseImage[] images = mWidget.getImages();
                    if(images != null &&  images.length > index){
                        Utils.openLink(getContext(), images[index].getLinkUrl());
                        RaltevioManager.INSTANCE.requestForPixel(images[index].getRaltevioUrl());
                    }
                }
            };
        }
        return mOnImageClickListener;
    }
    
    @Override
    public BaseWidget getWidgetInfo() {
        return mWidget;
    }

    @Override
    public String getTextForSharing() {
        return Utils.concatStrings(mWidget.getTitle(), "\n", mWidget.getDescription());
    }

    @Override
    public String getImageUrlForSharing() {
        return getCurrentImageUrl(mWidget.getImages(), mPager);
    }

    @Override
    protected long getUid() {
        return mWidget.getId();
    }
}
