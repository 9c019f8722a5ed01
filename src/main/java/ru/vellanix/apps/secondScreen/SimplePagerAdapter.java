/*
 * Pages through an image array in a ViewPager with two extra positions, one at each end, that map
 * back onto real images. toRealPosition turns every pager position into an index into mImages for
 * both instantiateItem and destroyItem. Page views are pooled: destroyItem cancels the pending
 * load, clears the image and queues the view, and instantiateItem reuses it before creating a new
 * one. setImages swaps the data and listener, and getItemPosition forces every page to be rebuilt
 * afterwards.
 */
package ru.vellanix.apps.secondScreen;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import ru.vellanix.apps.secondScreen.PhotoFetcher.ImageWorker;
import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

/**
 * Адаптер с бесконечным скролингом: по краям добавлены две лишние позиции,
 * которые отображаются на реальные картинки.
 */
public class SimplePagerAdapter extends PagerAdapter {

    static class ToDestroy {
        public ToDestroy(ViewGroup container, int position, Object object) {
            this.container = container;
            this.object = object;
            this.position = position;
        }
        ViewGroup container;
        int position;
        Object object;
    }

    private BaseWidget.BaseImage[] mImages;
    private PhotoFetcher mPhotoFetcher = PhotoFetcher.getInstance(null, null);
    private View.OnClickListener mOnClickListener;
    private SparseArray<ToDestroy> mToDestroy = new SparseArray<ToDestroy>();

    /**
     * Views removed from the pager, reused in first-in, first-out order by instantiateItem.
     */
    private final LinkedList<View> mUnusedViews = new LinkedList<View>();
    
    @Override
    public int getCount() {
        // A null array gives zero pages; otherwise there are two more pages than images.
        return mImages == null ? 0 : mImages.length + 2;
    }
    
    public int getRealCount() {
        return mImages == null ? 0 : mImages.length;
    }
    
    private int toRealPosition(int position) {
        int realCount = getRealCount();
        // Guards the modulo below, which would throw on a zero divisor.
        if (realCount == 0) {
            return 0;
        }
        // Java's remainder keeps the sign of the dividend, hence the correction. Example with 3
        // images: position 0 gives -1, corrected to 2 (the last image); position 1 gives 0;
        // position 4 gives 0 (the first image again).
        int realPosition = (position - 1) % realCount;
        if (realPosition < 0) {
            realPosition += realCount;
        }
        return realPosition;
    }
    
    private int getRealFirstPosition() {
        return 1;
    }
    
    private int getRealLastPosition() {
        return getRealFirstPosition() + getRealCount() - 1;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int realPosition = toRealPosition(position);
        return instantiateItemInternal(container, realPosition);
    }

    private Object instantiateItemInternal(ViewGroup container, int position) {
        ViewPagerImageView imageView;
        if (mUnusedViews.isEmpty()) {
            imageView = new ViewPagerImageView(container.getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(params);

        } else {
            // The cast holds because only views created by this adapter enter the pool.
            imageView = (ViewPagerImageView) mUnusedViews.poll();
        }
        // Set on pooled views too, so each page takes the listener of the latest setImages.
        imageView.setOnClickListener(mOnClickListener);
        // The screen width is the target width passed to the photo loader.
        int displayWidth = container.getResources().getDisplayMetrics().widthPixels;

        mPhotoFetcher.loadPhoto(mImages[position], imageView, displayWidth, 0, false);
        ((ViewPager) container).addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int realPosition = toRealPosition(position);
        destroyItemInternal(container, realPosition, object);
    }

    private void destroyItemInternal(ViewGroup container, int position, Object object) {
        RecyclingImageView imageView = (RecyclingImageView) object;
        ((ViewPager) container).removeView(imageView);
        // Cancelling and clearing before pooling keeps a reused view from showing the old image or
        // receiving a late result for it.
        ImageWorker.cancelWork(imageView);
        imageView.setImageDrawable(null);
        mUnusedViews.add(imageView);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity with the view returned from instantiateItem.
        return view == (ViewPagerImageView)object;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {

    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and re-create every page on notifyDataSetChanged,
        // which is needed because setImages can replace the whole array.
        return POSITION_NONE;
    }

    public void setImages(BaseWidget.BaseImage[] imgs, View.OnClickListener onClickListener) {
        mImages = imgs;
        mOnClickListener = onClickListener;

        notifyDataSetChanged();
    }

}
