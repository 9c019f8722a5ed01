/*
 * Binds a social widget's title, text and images into an inflated layout, plus a button that opens
 * the widget's URL. fillWidgetView runs after a type check, from the data-taking constructor and
 * from update. It fills the texts, then chooses the image display: a paging carousel with
 * indicators for several images, one image view for a single image, nothing for none. The selected
 * page is stored per widget id in the session store, so refills return to it. Images here get no
 * click action.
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

import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;
import ru.vellanix.apps.secondScreen.SimplePagerAdapter;
import ru.vellanix.apps.secondScreen.ViewPagerWithIndicator;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.SocialWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class SocialWidgetView extends WidgetView{
    
    private SocialWidget mWidget;
    private TextView mText;
    private TextView mTitle;
    private ViewGroup mPhotoContainer;
    private ImageView mPhoto;
    private ViewPagerWithIndicator mPager;
    /**
     * Found in onCreate. Its listener reads mWidget at click time, so it follows whatever widget
     * the last update set.
     */
    private Button mMoreInfoBtn;
    private PhotoFetcher mPhotoFetcher;
    private int mDisplayWidth;

    public SocialWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.Social);
    }
    
    /**
     * Throws RuntimeException with TYPE_ERROR for any non-Social widget. The fill that follows
     * uses the views cached in onCreate.
     */
    public SocialWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
        this(context, widgetStateStorage);
        if(!widgetInfo.getType().equals(BaseWidget.WidgetType.Social))
            throw new RuntimeException(TYPE_ERROR);
        mWidget = (SocialWidget) widgetInfo;
        fillWidgetView();
    }

    
    @Override
    protected void onCreate(ViewGroup parent) {
        mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_social, parent, true);
        mPhotoContainer = (ViewGroup)v.findViewById(R.id.photoContainer);
        mText = (TextView)v.findViewById(R.id.description);
        mTitle = (TextView)v.findViewById(R.id.title);
        mMoreInfoBtn = (Button)v.findViewById(R.id.moreInfoBtn);
        setOnMoreInfoBtnClickListener(mMoreInfoBtn);
        Resources res = getContext().getResources();
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
    }

    private void setOnMoreInfoBtnClickListener(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A null or empty URL makes the click do nothing.
                if(!TextUtils.isEmpty(mWidget.getUrl())){
                    String url = mWidget.getUrl();
                    Utils.openLink(getContext(), url);
                }
            }
        });
    }

    @Override
    public WidgetView update(BaseWidget widgetInfo) {
        if(!widgetInfo.getType().equals(BaseWidget.WidgetType.Social))
            throw new RuntimeException(TYPE_ERROR);
        mWidget = (SocialWidget) widgetInfo;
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
        
        // The body comes from getText rather than a description. A null or empty value hides the
        // view.
        if(TextUtils.isEmpty(mWidget.getText()))
            mText.setVisibility(View.GONE);
        else{
            mText.setVisibility(View.VISIBLE);
            mText.setText(mWidget.getText());
        }
        fillImage();
    }
    
    private void fillImage() {
        final BaseWidget.BaseImage[] imgs = mWidget.getImages();
        if(imgs == null)
            mPhotoContainer.setVisibility(View.GONE);
        else{
            mPhotoContainer.setVisibility(View.VISIBLE);
            // Two or more images use a pager, reused when one exists, and it replaces any image
            // view. One image uses a single image view. An empty array hides the container, as
            // null does.
            if(imgs.length > 1){
                SimplePagerAdapter adapter;
                if(mPager == null){
                    mPhotoContainer.removeAllViews();
                    mPhoto = null;
                    mPager = new ViewPagerWithIndicator(getContext());
                    mPhotoContainer.addView(mPager);
                    adapter = new SimplePagerAdapter();
                    mPager.setAdapter(adapter);
                }else
                    adapter = (SimplePagerAdapter) mPager.getAdapter();
                // A null click listener is passed, so pager pages have no click action.
                adapter.setImages(imgs, null);
                if(imgs != null)
                    mPager.createIndicators(imgs.length);
                // Restores the "activePage" saved for this widget id, or 0 if none, without
                // animation. For example, leaving the pager on page 3 and then refilling reopens
                // page 3.
                Integer page = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "activePage");
                mPager.setCurrentItem(page != null ? page : 0, false);
                // Replaced on every fill. It only records the selected page, so the next fill can
                // restore it.
                mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    
                    @Override
                    public void onPageSelected(int position) {
                        getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "activePage", position);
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
                    // Dropping the pager reference stops getImageUrlForSharing from passing a
                    // detached pager after a switch to one image.
                    mPager = null;
                    mPhoto = new RecyclingImageView(getContext());
                    mPhotoContainer.addView(mPhoto);
                }
                // Runs on every fill, including when the view is reused, with the screen width as
                // the target width.
                mPhotoFetcher.loadPhoto(imgs[0], mPhoto, mDisplayWidth, 0, false);
            }else 
                mPhotoContainer.setVisibility(View.GONE);
        }
    }
    
    @Override
    public BaseWidget getWidgetInfo() {
        return mWidget;
    }

    @Override
    public String getTextForSharing() {
        // Joins title, text and URL, with the URL set off by a blank line.
        return Utils.concatStrings(mWidget.getTitle(), "\n", mWidget.getText(), "\n\n", mWidget.getUrl());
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
