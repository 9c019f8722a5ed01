/*
 * Shows a promo widget as one tappable image. onCreate inflates the layout and records the screen
 * width. The data constructor and update both check the widget type, store the widget and refill
 * the view. Filling refreshes the share button and loads the first image into an image view
 * created on first use and sized to the display width. Tapping the image opens the widget's link
 * when one is set. Sharing offers no text, only the first image's address.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;
import ru.vellanix.apps.secondScreen.ViewPagerWithIndicator;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.PromoWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class PromoWidgetView extends WidgetView {
	private PhotoFetcher mPhotoFetcher;
	private ViewPagerWithIndicator mPager;
	private ViewGroup mPhotoContainer;
	private PromoWidget mWidget;
	private ImageView mPhoto;
	/**
	 * Screen width in pixels, read once in onCreate and passed as the target width for every photo
	 * load.
	 */
	private int mDisplayWidth;

	public PromoWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
		super(context, widgetStateStorage);
		super.setType(BaseWidget.WidgetType.Promo);
	}
	
	/**
	 * Any widget whose type is not Promo is rejected before the cast, so the cast cannot fail;
	 * fillWidgetView then needs mPhotoContainer, which onCreate must already have set.
	 */
	public PromoWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
		this(context, widgetStateStorage);
		if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Promo)) {
			throw new RuntimeException(TYPE_ERROR);
		}
		mWidget = (PromoWidget) widgetInfo;
		fillWidgetView();
	}

	@Override
	protected void onCreate(ViewGroup group) {
		mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
		
		View v = LayoutInflater.from(getContext())
						.inflate(R.layout.widget_promo, group, true);

		mPhotoContainer = (ViewGroup) v.findViewById(R.id.photoContainer);
		
        Resources res = getContext().getResources();
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
	}
	
	@Override
	public WidgetView update(BaseWidget widgetInfo) {
		if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Promo)) {
			throw new RuntimeException(TYPE_ERROR);
		}
		mWidget = (PromoWidget) widgetInfo;
		fillWidgetView();
		return this;
	}
	
	private void fillWidgetView() {
		changeShareButtonState();
		fillImage();
	}
	
	private void fillImage() {
		BaseWidget.BaseImage[] imgs = mWidget.getImages();
		// Null or empty images hide the whole container.
		if (imgs == null) {
			mPhotoContainer.setVisibility(GONE);
		} else {
			mPhotoContainer.setVisibility(VISIBLE);
			if (imgs.length > 0) {
				// The image view is built once and reused on later updates. Building it clears the
				// container and drops the pager reference so the container holds only this child.
				if (mPhoto == null) {
					mPhotoContainer.removeAllViews();
					mPager = null;
					mPhoto = new RecyclingImageView(getContext());
					mPhotoContainer.addView(mPhoto);
				}
				mPhotoFetcher.loadPhoto(imgs[0], mPhoto, mDisplayWidth, 0, false);
			} else {
				mPhotoContainer.setVisibility(GONE);
			}
			
			// The listener reads mWidget at tap time, not when it is set, so after update a tap
			// follows the newest widget's link; a null or empty link does nothing.
			if (mPhoto != null) {
				mPhoto.setClickable(true);
				mPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = mWidget.getUrl();
						if (url != null && !url.isEmpty()) {
							Utils.openLink(getContext(), url);
						}
					}
				});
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
		// Returns an empty string rather than null when the widget has no images.
		return (mWidget.getImages() != null && mWidget.getImages().length > 0) ? mWidget.getImages()[0].getAndropad() : "";
	}

	@Override
	protected long getUid() {
		return mWidget.getId();
	}

}
