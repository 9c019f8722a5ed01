/*
 * Shows a message card built from a ThisIsSSWidget: its description plus a bundled drawable chosen
 * by the view's current width. Both the constructor and update() check the widget type, store the
 * widget in mWidget, then call fillWidgetView. fillWidgetView toggles the description and decodes
 * the bitmap through ImageResizer.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.PhotoFetcher.ImageResizer;
import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.ThisIsSSWidget;

import sts.molodezhka.R;

public class ThisIsSSWidgetView extends WidgetView {
	
	private RecyclingImageView mImageView;
	
	private TextView mTitle;
	
	private TextView mDescription;
	
	private ThisIsSSWidget mWidget;
	
	
    public ThisIsSSWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.ThisIsSS);
    }
    /**
     * The type is checked before the cast, so a widget of another type throws instead of failing
     * the cast. fillWidgetView needs the views bound in onCreate to be non-null by this point.
     */
    public ThisIsSSWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
    	this(context, widgetStateStorage);
        if(!widgetInfo.getType().equals(BaseWidget.WidgetType.ThisIsSS)) {
            throw new RuntimeException(TYPE_ERROR);
        } else {
            mWidget = (ThisIsSSWidget) widgetInfo;
        }
        fillWidgetView();
    }

    @Override
    protected void onCreate(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_ss_message, parent, true);
        mTitle = (TextView) v.findViewById(R.id.title);
        mDescription = (TextView)v.findViewById(R.id.description);
        mImageView = (RecyclingImageView)v.findViewById(R.id.image);
    }
    
	/**
	 * Uses the same type check as the constructor, and a mismatched widget throws before mWidget
	 * changes, so the old content stays on screen.
	 */
	@Override
	public WidgetView update(BaseWidget widgetInfo) {

		
		 if(!widgetInfo.getType().equals(BaseWidget.WidgetType.ThisIsSS)) {
	            throw new RuntimeException(TYPE_ERROR);
	       } else {
	            mWidget = (ThisIsSSWidget) widgetInfo;
	       }
	     fillWidgetView();
		return this;
	}

	/**
	 * An empty or null description hides its TextView with GONE, so it takes no space. When
	 * decoding yields null, the image view keeps whatever bitmap it already showed.
	 */
	private void fillWidgetView() {
		if ( TextUtils.isEmpty(mWidget.getDescription()) ) {
			mDescription.setVisibility(GONE);
		} else {
			mDescription.setVisibility(VISIBLE);
			mDescription.setText(mWidget.getDescription());
		}
		Bitmap bitmap = getBitmap(getContext());
		if ( bitmap != null ) {
			mImageView.setImageBitmap(bitmap);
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
		return null;
	}

	@Override
	protected long getUid() {
		return mWidget.getId();
	}
	
	
	/**
	 * Picks the smallest bundled width variant that covers the view's current width: 480 gives
	 * w480px, 600 gives w720px and 1080 gives w1120px. Before layout getWidth() returns 0, which
	 * falls into the 480 branch.
	 */
	private Bitmap getBitmap(Context context) {
	    Resources res = context.getResources();
	    int desiredWidth = getWidth();
	    final int res_id;
	    if (desiredWidth <= 480 ) {
	    	res_id = R.drawable.this_is_ss_w480px;
	    } else if ( desiredWidth <= 720 ) {
	    	res_id = R.drawable.this_is_ss_w720px;
	    } else {
	    	res_id = R.drawable.this_is_ss_w1120px;
	    }
		return ImageResizer.decodeSampledBitmapFromResource(res, res_id, desiredWidth,0,null);
	 }


}
