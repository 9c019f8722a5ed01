/*
 * Renders an ad widget with a title, a description, one or more images and a buy button that opens
 * the ad's link. The image container holds either a single RecyclingImageView or a
 * ViewPagerWithIndicator. fillImage switches between them by clearing the container and nulling
 * the other field, so after a switch only one of mPhoto and mPager is set. The pager's page is
 * saved per widget id in the session storage of WidgetStateStorage and restored on each refill.
 * For sharing, the text joins title, description and link with newlines, and the image URL comes
 * from the images together with the current pager.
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
import ru.vellanix.apps.secondScreen.widgets.AdWidget;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class AdWidgetView extends WidgetView {
    private AdWidget mWidget;
    private TextView mTitle;
    private TextView mDescription;
    private ViewGroup mPhotoContainer;
    private ImageView mPhoto;
    private ViewPagerWithIndicator mPager;
    private Button mBuyBtn;
    private PhotoFetcher mPhotoFetcher;
    private int mDisplayWidth;
    /**
     * Kept for the buy button's click listener.
     */
    private Context mContext;
    public AdWidgetView(Context context, WidgetStateStorage widgetStateStorage){
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.Ad);
        mContext = context;
    }

    public AdWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage){
        this(context, widgetStateStorage);
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Ad)){
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (AdWidget) widgetInfo;
        fillWidgetView();
    }


    @Override
    protected void onCreate(ViewGroup parent) {
        mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_ad, parent, true);
        mTitle = (TextView) v.findViewById(R.id.title);
        mDescription = (TextView) v.findViewById(R.id.description);
        mPhotoContainer = (ViewGroup) v.findViewById(R.id.photoContainer);
        mBuyBtn = (Button) v.findViewById(R.id.buyBtn);
        // The listener reads mWidget only at click time, so after update it opens the new widget's
        // link.
        setOnBuyBtnClickListener(mBuyBtn);
        Resources res = getContext().getResources();
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
    }

    private void setOnBuyBtnClickListener(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openLink(mContext, mWidget.getLink());
            }
        });
    }

    @Override
    public WidgetView update(BaseWidget widgetInfo) {
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Ad)){
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (AdWidget) widgetInfo;
        fillWidgetView();
        return this;
    }

    private void fillWidgetView() {
        changeShareButtonState();
        String title = mWidget.getTitle();
        // TextUtils.isEmpty treats null and "" alike, so both hide the title; the description is
        // handled the same way below.
        if (TextUtils.isEmpty(title)) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(title);
        }
        String description = mWidget.getDescription();
        if (TextUtils.isEmpty(description)) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(description);
        }
        fillImage();
    }

    private void fillImage() {
        // A null or empty array hides the container. More than one image uses a pager, and exactly
        // one uses a single image view.
        BaseWidget.BaseImage[] imgs = mWidget.getImages();
        if (imgs == null){
            mPhotoContainer.setVisibility(View.GONE);
        } else {
            mPhotoContainer.setVisibility(View.VISIBLE);
            int imageWidth = mDisplayWidth;
            if (imgs.length > 1){
                SimplePagerAdapter adapter;
                // The pager is built on the first multi-image fill and after a single-image layout
                // was in use. Otherwise the existing adapter is reused and only gets the new
                // images.
                if (mPager == null) {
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
                if (imgs != null){
                    // Draws one indicator per image, so three images give three indicators.
                    mPager.createIndicators(imgs.length);
                }
                // restore the page selected earlier in this session
                Integer page = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "activePage");
                // With no saved page for this widget id, the first page (0) is shown.
                page = page != null ? page : 0;
                // Passing false jumps to the page without a smooth scroll animation.
                mPager.setCurrentItem(page, false);
                // A new listener replaces the old one on each refill. It saves each selected page
                // under "activePage" for this widget id, which is the value read back above.
                mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageSelected(int arg0) {
                        getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "activePage", arg0);
                    }
                });
            } else {
                // Exactly one image is loaded into a plain image view, and an existing one is
                // reused.
                if (imgs.length > 0) {
                    if (mPhoto == null) {
                        mPhotoContainer.removeAllViews();
                        mPager = null;
                        // Creating this view discards the pager, so mPager is null while the
                        // single-image layout is showing.
                        mPhoto = new RecyclingImageView(getContext());
                        mPhotoContainer.addView(mPhoto);
                    }
                    mPhotoFetcher.loadPhoto(imgs[0], mPhoto, imageWidth, 0, false);
                } else {
                    // An empty array hides the container in the same way as null.
                    mPhotoContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public BaseWidget getWidgetInfo() {
        return mWidget;
    }

    @Override
    public String getTextForSharing() {
        return Utils.concatStrings(
                mWidget.getTitle(),
                "\n",
                mWidget.getDescription(),
                "\n",
                mWidget.getLink()
        );
    }

    @Override
    public String getImageUrlForSharing() {
        // mPager is null in the single-image layout.
        return getCurrentImageUrl(mWidget.getImages(), mPager);
    }

    @Override
    protected long getUid() {
        return mWidget.getId();
    }

}
