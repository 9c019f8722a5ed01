/*
 * Renders an advertising video widget as a preview image with a play button and an optional
 * description. Tapping play opens the VideoPlayer activity. Its extras carry the video URL, the
 * share image and text, the ad link and the widget's type and uid. Both the widget-taking
 * constructor and update reject any other widget type with a RuntimeException, then refill the
 * views.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.VideoPlayer;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.AdvVideoWidget;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class AdvVideoWidgetView extends WidgetView {
    private AdvVideoWidget mWidget;
    private ImageView mImage;
    private ImageView mPlayBtn;
    private TextView mDescription;
    private PhotoFetcher mPhotoFetcher;
    private int mDisplayWidth;
    public AdvVideoWidgetView(Context context, WidgetStateStorage widgetStateStorage){
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.AdvVideo);
    }

    public AdvVideoWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage){
        this(context, widgetStateStorage);
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.AdvVideo)){
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (AdvVideoWidget) widgetInfo;
        fillWidgetView();
    }


    @Override
    protected void onCreate(ViewGroup parent) {
        mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_video, parent, true);
        mImage = (ImageView) v.findViewById(R.id.image);
        mPlayBtn = (ImageView) v.findViewById(R.id.play_btn);
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras are read at click time, so they reflect the widget most recently set
                // by update.
                Intent intent = new Intent(getContext(), VideoPlayer.class);
                intent.putExtra("TRACK_ID", mWidget.getVideoUrl());
                intent.putExtra("IMAGE_URL", getImageUrlForSharing());
                intent.putExtra("Share_TEXT", getTextForSharing());
                intent.putExtra("ADV_LINK", mWidget.getAdvUrl());
                // The type is passed as its toString() text, and the uid as a long.
                intent.putExtra("WIDGET_TYPE", getType().toString());
                intent.putExtra("WIDGET_UID", getUid());
                getContext().startActivity(intent);
            }
        });
        mDescription = (TextView) v.findViewById(R.id.description);
        // The screen width in pixels is the target width for the preview image.
        mDisplayWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public WidgetView update(BaseWidget widgetInfo) {
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.AdvVideo)){
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (AdvVideoWidget) widgetInfo;
        fillWidgetView();
        return this;
    }

    private void fillWidgetView() {
        changeShareButtonState();
        if (TextUtils.isEmpty(mWidget.getDescription())) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(mWidget.getDescription());
        }

        // With null or no images nothing is loaded, and mImage keeps whatever it showed before.
        if ((mWidget.getImages() != null) && (mWidget.getImages().length > 0)){
            mPhotoFetcher.loadPhoto(mWidget.getImages()[0], mImage, mDisplayWidth, 0, false);
        }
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
        // No pager is passed here, unlike the ad view, since this view shows only one image.
        return getCurrentImageUrl(mWidget.getImages());
    }

    @Override
    protected long getUid() {
        return mWidget.getId();
    }
}
