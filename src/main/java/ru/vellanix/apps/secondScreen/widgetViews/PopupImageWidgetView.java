/*
 * Displays a popup-image widget: a title and a description, each hidden when empty, above the same
 * image area as ImageWidgetView, with the whole widget clickable. A tap opens PopupDialog, a
 * frameless DialogFragment that shows the first of the widget's separate popup images full screen
 * over a backdrop, with a close button in the top-right corner. update() and the info constructor
 * check the type, store the widget and refill text and images. Sharing joins title and description
 * and takes its image URL from the popup images, not from the inline ones.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;
import ru.vellanix.apps.secondScreen.SimplePagerAdapter;
import ru.vellanix.apps.secondScreen.ViewPagerWithIndicator;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.PopupImageWidget;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.util.Utils;

public class PopupImageWidgetView extends WidgetView {

    private ViewGroup mPhotoContainer;
    private PhotoFetcher mPhotoFetcher;
    private PopupImageWidget mWidget;
    private ViewPagerWithIndicator mPager;
    /**
     * Only one of mPager and mPhoto is non-null at a time, matching the child inside
     * mPhotoContainer.
     */
    private ImageView mPhoto;
    private int mDisplayWidth;
    private TextView mText;
    private TextView mTitle;

    public PopupImageWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.PopupImage);
    }

    public PopupImageWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
        this(context, widgetStateStorage);
        // The type check precedes the cast, so a wrong widget fails with TYPE_ERROR.
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.PopupImage)) {
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (PopupImageWidget) widgetInfo;
        fillWidgetView();
    }

    @Override
    protected void onCreate(ViewGroup parent) {
        mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
        // With attachToRoot true, v is parent itself, so the click listener set below makes the
        // whole parent open the popup.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_popup_image, parent, true);
        mPhotoContainer = (ViewGroup) v.findViewById(R.id.photoContainer);
        mText = (TextView)v.findViewById(R.id.description);
        mTitle = (TextView)v.findViewById(R.id.title);
        v.setClickable(true);
        setOnClickListener(v);


        Resources res = getContext().getResources();

        mDisplayWidth = res.getDisplayMetrics().widthPixels;
    }

    private void setOnClickListener(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popup images are separate from the inline images; when they are null or empty a
                // tap does nothing.
                BaseWidget.BaseImage[] imgs = mWidget.getPopupImages();
                if (imgs != null && imgs.length > 0) {
                    PopupDialog fragment = new PopupDialog(imgs[0]);
                    fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AnimatedActivityTheme);
                    // Shown through the activity stored on the application class rather than
                    // through this view's context.
                    fragment.show(MolodezhkaApplication.activity.getFragmentManager(), "PopupImage");
                }
            }
        });
    }

    @Override
    public WidgetView update(BaseWidget widgetInfo) {
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.PopupImage)) {
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (PopupImageWidget) widgetInfo;
        fillWidgetView();
        return this;
    }

    private void fillWidgetView() {
        changeShareButtonState();
        // TextUtils.isEmpty hides the title for both null and an empty string; the description
        // below follows the same rule.
        if (TextUtils.isEmpty(mWidget.getTitle())) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(mWidget.getTitle());
        }
        if (TextUtils.isEmpty(mWidget.getDescription())) {
            mText.setVisibility(View.GONE);
        } else {
            mText.setVisibility(View.VISIBLE);
            mText.setText(mWidget.getDescription());
        }
        fillImage();
    }

    /**
     * Uses the same rules as ImageWidgetView: a null or empty array hides the container, more than
     * one image uses the pager, and one image uses a single photo.
     */
    private void fillImage() {
        final BaseWidget.BaseImage[] imgs = mWidget.getImages();
        if (imgs == null) {
            mPhotoContainer.setVisibility(View.GONE);
        } else {
            mPhotoContainer.setVisibility(View.VISIBLE);
            if (imgs.length > 1) {
                SimplePagerAdapter adapter;
                // Entering pager mode clears the container and forgets mPhoto.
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
                if (imgs != null) {
                    mPager.createIndicators(imgs.length);
                }

                int basePage = 0;
                // The active page is read back from session storage under this widget id,
                // defaulting to 0.
                Integer page = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "activePage");
                if (page != null) {
                    basePage = page;
                }
                mPager.setCurrentItem(basePage, false);
                // Saves each newly selected page so the next fill reopens it.
                mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "activePage", position);
                    }

                    @Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
                    @Override public void onPageScrollStateChanged(int state) {}
                });
            } else if (imgs.length > 0) {
                // A photo view is built only when none exists yet, e.g. after pager mode;
                // otherwise it is reused.
                if (mPhoto == null) {
                    mPhotoContainer.removeAllViews();
                    mPager = null;
                    mPhoto = new RecyclingImageView(getContext());
                    mPhotoContainer.addView(mPhoto);
                }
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
        // Joins title, a newline and description for the share text.
        return Utils.concatStrings(mWidget.getTitle(), "\n", mWidget.getDescription());
    }

    @Override
    public String getImageUrlForSharing() {
        // Uses the one-argument overload on the popup images, so no pager position is involved.
        return getCurrentImageUrl(mWidget.getPopupImages());
    }

    @Override
    protected long getUid() {
        return mWidget.getId();
    }

    public static class PopupDialog extends DialogFragment {

        /**
         * Delegates to the no-argument constructor, then stores the image; when the framework
         * recreates the dialog it uses that constructor, so mImage starts null and is restored
         * from saved state.
         */
        public PopupDialog(BaseWidget.BaseImage image) {
            this();
            mImage = image;
        }

        public PopupDialog() {
        }

        private BaseWidget.BaseImage mImage;
        private PhotoFetcher mPhotoFetcher;

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saving the image as a Parcelable lets a recreated dialog show the same picture.
            outState.putParcelable("mImage", mImage);
            super.onSaveInstanceState(outState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            mPhotoFetcher = PhotoFetcher.getInstance(null, null);
            // Only fills mImage from saved state when none was passed in, so a dialog built with
            // an image keeps it.
            if (mImage == null && savedInstanceState != null) {
                mImage = (BaseWidget.BaseImage) savedInstanceState.getParcelable("mImage");
            }
            FrameLayout fl = new FrameLayout(getActivity());
            // One MATCH_PARENT, centered params object is shared by the frame and the image, so
            // both fill the dialog.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            fl.setLayoutParams(params);
            fl.setBackgroundColor(getResources().getColor(R.color.ss_black_with_transparency));


            ImageView image = new RecyclingImageView(getActivity());
            image.setLayoutParams(params);
            // adjustViewBounds keeps the image's aspect ratio when it is scaled to fit.
            image.setAdjustViewBounds(true);
            int width = getActivity().getResources().getDisplayMetrics().widthPixels;

            ImageView closeButton = new ImageView(getActivity());
            // 10 dp converted to pixels; the padding enlarges the close button's touch area
            // without growing the icon.
            int padding = (int) ru.vellanix.apps.secondScreen.Utils.dp(10, getActivity());
            closeButton.setPadding(padding, padding, padding, padding);
            closeButton.setImageResource(R.drawable.ss_popup_close_btn);
            closeButton.setClickable(true);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            closeButton.setLayoutParams(layoutParams);

            // Adding the image first puts the close button on top of it.
            fl.addView(image);
            fl.addView(closeButton);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Loads the image at screen width into the centered view.
            mPhotoFetcher.loadPhoto(mImage, image, width, 0, false);

            return fl;
        }


    }
}
