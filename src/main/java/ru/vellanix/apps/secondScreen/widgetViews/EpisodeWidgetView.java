/*
 * Shows an episode widget either as an image or as a title line. A custom image takes precedence
 * over the title, and when there is neither, both views are hidden. The description view is always
 * hidden. update swaps in a new Episode widget and redraws it. Both sharing methods return null.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.EpisodeWidget;

import sts.molodezhka.R;

public class EpisodeWidgetView extends WidgetView {
    private EpisodeWidget mWidget;
    private PhotoFetcher mPhotoFetcher;

    private RecyclingImageView mImageView;

    private TextView mTitle;

    private TextView mDescription;

    /**
     * Screen width in pixels, used as the target size when loading the custom image.
     */
    private int mDisplayWidth;

    /**
     * Throws a RuntimeException for any non-Episode widget before casting, then draws the content
     * immediately.
     */
    public EpisodeWidgetView(Context context, BaseWidget widget, WidgetStateStorage widgetStateStorage) {
        this(context, widgetStateStorage);

        if (!widget.getType().equals(BaseWidget.WidgetType.Episode)) {
            throw new RuntimeException(TYPE_ERROR);
        }

        mWidget = (EpisodeWidget) widget;
        fillWidgetView();
    }

    public EpisodeWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.Episode);
    }

    @Override
    protected void onCreate(ViewGroup root) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.widget_episode, root, true);

        mTitle = (TextView) rootView.findViewById(R.id.title);
        mDescription = (TextView) rootView.findViewById(R.id.description);
        mImageView = (RecyclingImageView) rootView.findViewById(R.id.image);
        mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
        Resources res = getContext().getResources();
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
    }

    @Override
    public WidgetView update(BaseWidget widget) {
        if (!widget.getType().equals(BaseWidget.WidgetType.Episode)) {
            throw new RuntimeException(TYPE_ERROR);
        }

        mWidget = (EpisodeWidget) widget;
        fillWidgetView();
        return this;
    }

    private void fillWidgetView() {
        // Precedence: the image hides the title; otherwise the title is shown only when non-empty,
        // and the image stays hidden either way.
        BaseWidget.BaseImage image = mWidget.getCustomImage();

        if(image != null) {
            mImageView.setVisibility(View.VISIBLE);
            mPhotoFetcher.loadPhoto(image, mImageView, mDisplayWidth, 0, false);
            mTitle.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(mWidget.getTitle())) {
                mTitle.setVisibility(View.GONE);
                mImageView.setVisibility(View.GONE);
            } else {
                mImageView.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(mWidget.getTitle());
            }
        }

        // The description is hidden in every case, whatever the widget contains.
        mDescription.setVisibility(View.GONE);
    }

    @Override
    public BaseWidget getWidgetInfo() {
        return mWidget;
    }

    /**
     * Returns null, so this view offers no text for sharing.
     */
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
}
