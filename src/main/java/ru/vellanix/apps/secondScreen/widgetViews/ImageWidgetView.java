/*
 * Displays an image widget's pictures inside a WidgetView. onCreate inflates the layout and
 * records the photo container and screen width. The constructor that takes widget info and
 * update() both check the type, store the widget and refill, which refreshes the share button and
 * rebuilds the images. Several images go into a pager whose active page is kept in session storage
 * per widget id, one image into a single view, and none hides the container. Sharing offers no
 * text, only an image URL.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;
import ru.vellanix.apps.secondScreen.SimplePagerAdapter;
import ru.vellanix.apps.secondScreen.ViewPagerWithIndicator;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.ImageWidget;

import sts.molodezhka.R;

public class ImageWidgetView extends WidgetView {

    private ViewGroup mPhotoContainer;
    private PhotoFetcher mPhotoFetcher;
    private ImageWidget mWidget;
    /**
     * At most one of mPager and mPhoto is non-null; each tracks which child currently fills
     * mPhotoContainer.
     */
    private ViewPagerWithIndicator mPager;
    private ImageView mPhoto;
    private int mDisplayWidth;

    public ImageWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.Image);
    }

    public ImageWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
        this(context, widgetStateStorage);
        // Checking the type first turns a wrong widget into a RuntimeException with TYPE_ERROR
        // instead of a ClassCastException.
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Image)) {
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (ImageWidget) widgetInfo;
        fillWidgetView();
    }

    @Override
    protected void onCreate(ViewGroup parent) {
        mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
        // With attachToRoot true, inflate returns parent, so the lookup runs over the parent that
        // now holds the layout.
        mPhotoContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.widget_image, parent, true).findViewById(R.id.photoContainer);
        Resources res = getContext().getResources();
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
    }

    @Override
    public WidgetView update(BaseWidget widgetInfo) {
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Image)) {
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (ImageWidget) widgetInfo;
        fillWidgetView();
        return this;
    }

    private void fillWidgetView() {
        changeShareButtonState();
        fillImage();
    }

    private void fillImage() {
        final BaseWidget.BaseImage[] imgs = mWidget.getImages();
        // A null or empty image array hides the container.
        if (imgs == null) {
            mPhotoContainer.setVisibility(View.GONE);
        } else {
            mPhotoContainer.setVisibility(View.VISIBLE);
            if (imgs.length > 1) {
                SimplePagerAdapter adapter;
                if (mPager == null) {
                    // Switching from single-photo mode clears the container and drops mPhoto so a
                    // later one-image widget builds a new view.
                    mPhotoContainer.removeAllViews();
                    mPhoto = null;
                    mPager = new ViewPagerWithIndicator(getContext());
                    mPhotoContainer.addView(mPager);
                    adapter = new SimplePagerAdapter();
                    mPager.setAdapter(adapter);
                } else {
                    adapter = (SimplePagerAdapter) mPager.getAdapter();
                }
                adapter.setImages(imgs, null);
                if (imgs != null) {
                    mPager.createIndicators(imgs.length);
                }

                // Restores the page saved for this widget id, or page 0 if none; e.g. a user who
                // left page 2 sees page 2 again after an update, without a scroll animation.
                int basePage = 0;
                Integer page = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "activePage");
                if (page != null) {
                    basePage = page;
                }
                mPager.setCurrentItem(basePage, false);
                // Replaced on every fill; each selection is saved so the next fill restores it.
                mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "activePage", position);
                    }

                    @Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
                    @Override public void onPageScrollStateChanged(int state) {}
                });
            } else if (imgs.length > 0) {
                if (mPhoto == null) {
                    mPhotoContainer.removeAllViews();
                    mPager = null;
                    mPhoto = new RecyclingImageView(getContext());
                    mPhotoContainer.addView(mPhoto);
                }
                // Loads only the first image, sized to the screen width.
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
        return null;
    }

    @Override
    public String getImageUrlForSharing() {
        // Passes the pager along with the images; it is null in single-photo mode.
        return getCurrentImageUrl(mWidget.getImages(), mPager);
    }

    @Override
    protected long getUid() {
        return mWidget.getId();
    }
}
