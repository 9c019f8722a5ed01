/*
 * Renders an achievement widget as an optional description text and an optional photo. Both the
 * widget-taking constructor and update reject any other widget type with a RuntimeException, store
 * the widget and refill the views. fillWidgetView relies on mText, mPhoto and mPhotoFetcher, which
 * are only set in onCreate, so onCreate must have run before any fill. For sharing it offers the
 * description as text and the image's getAndropad URL.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.AchievementWidget;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class AchievementWidgetView extends WidgetView {
    private static final String TAG = "AchievementWidgetView";
    private AchievementWidget mWidget;
    private TextView mText;
    private ImageView mPhoto;

    private PhotoFetcher mPhotoFetcher;
    private int mDisplayWidth;

    public AchievementWidgetView(Context context, WidgetStateStorage widgetStateStorage){
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.Achievement);
    }

    public AchievementWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage){
        this(context, widgetStateStorage);
        // A widget of another type fails here, before the cast below could throw.
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Achievement)){
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (AchievementWidget) widgetInfo;
        fillWidgetView();
    }


    @Override
    protected void onCreate(ViewGroup parent) {
        mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);

        // Inflates straight into parent, so the returned view is the parent and the lookups search
        // inside it.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_achievement, parent, true);
        mText = (TextView) v.findViewById(R.id.description);
        mPhoto = (ImageView) v.findViewById(R.id.photo);
        Resources res = getContext().getResources();
        // The full screen width in pixels becomes the target width for photo loads.
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
    }

    @Override
    public WidgetView update(BaseWidget widgetInfo) {
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Achievement)){
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (AchievementWidget) widgetInfo;
        fillWidgetView();
        return this;
    }

    private void fillWidgetView() {
        changeShareButtonState();
        String description;
        // A null description is turned into "", so the isEmpty check below hides the text view in
        // both cases.
        if (mWidget.getDescription() == null){
            description = "";
        } else {
            description = mWidget.getDescription();
        }
        if (TextUtils.isEmpty(description)) {
            mText.setVisibility(View.GONE);
        } else {
            mText.setVisibility(View.VISIBLE);
            mText.setText(description);
        }
        fillImage();
    }

    private void fillImage() {
        // With no image the photo view is hidden rather than left showing an image from an earlier
        // widget.
        if (mWidget.getImage() == null){
            mPhoto.setVisibility(View.GONE);
        } else {
            mPhoto.setVisibility(View.VISIBLE);
            mPhotoFetcher.loadPhoto(mWidget.getImage(), mPhoto, mDisplayWidth, 0, false);
        }
    }

    @Override
    protected long getUid() {
        return mWidget.getId();
    }

    @Override
    public BaseWidget getWidgetInfo() {
        return mWidget;
    }

    @Override
    public String getTextForSharing() {
        return Utils.concatStrings(mWidget.getDescription());
    }

    @Override
    public String getImageUrlForSharing() {
        // Returns null when the widget has no image.
        return mWidget.getImage() != null ? mWidget.getImage().getAndropad() : null;
    }
}
