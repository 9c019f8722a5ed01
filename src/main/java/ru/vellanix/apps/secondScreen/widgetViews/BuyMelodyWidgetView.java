/*
 * Renders a buy-melody widget as an image and a buy button. The button opens the widget's link
 * only when that link is non-empty. Both the widget-taking constructor and update reject any other
 * widget type with a RuntimeException, then refill. For sharing, the text joins title, description
 * and link with newlines, and the image URL comes from the single image.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.BuyMelodyWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class BuyMelodyWidgetView extends WidgetView {
    private BuyMelodyWidget mWidget;
    private ImageView mImage;
    private Button mBuyBtn;
    private PhotoFetcher mPhotoFetcher;
    /**
     * Holds the screen width in pixels, which is used as the target width when loading the image.
     */
    private int mImageSize;
    public BuyMelodyWidgetView(Context context, WidgetStateStorage widgetStateStorage){
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.BuyMelody);
    }

    public BuyMelodyWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage){
        this(context, widgetStateStorage);
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.BuyMelody)){
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (BuyMelodyWidget) widgetInfo;
        fillWidgetView();
    }


    @Override
    protected void onCreate(ViewGroup parent) {
        mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_buy_melody, parent, true);
        mImage = (ImageView) v.findViewById(R.id.image);
        mBuyBtn = (Button) v.findViewById(R.id.buyBtn);
        // The listener reads mWidget at click time, so it follows later update calls.
        setOnBuyBtnClickListener(mBuyBtn);

        Resources res = getContext().getResources();
        mImageSize = res.getDisplayMetrics().widthPixels;
    }

    private void setOnBuyBtnClickListener(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = mWidget.getLink();
                // TextUtils.isEmpty covers both null and "", so a missing link makes the tap do
                // nothing.
                if(!TextUtils.isEmpty(link)) Utils.openLink(getContext(), link);
            }
        });
    }

    @Override
    public WidgetView update(BaseWidget widgetInfo) {
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.BuyMelody)){
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (BuyMelodyWidget) widgetInfo;
        fillWidgetView();
        return this;
    }

    private void fillWidgetView() {
        changeShareButtonState();
        fillImage();
    }

    private void fillImage() {
        // A null image hides the image view instead of leaving an older picture in place.
        if (mWidget.getImage() == null){
            mImage.setVisibility(View.GONE);
        } else {
            mImage.setVisibility(View.VISIBLE);
            mPhotoFetcher.loadPhoto(mWidget.getImage(), mImage, mImageSize, 0, false);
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
        // The one image is wrapped in a single-element array. When the image is null, that element
        // is null.
        return getCurrentImageUrl(new BaseWidget.BaseImage[]{mWidget.getImage()});
    }

    @Override
    protected long getUid() {
        return mWidget.getId();
    }

}
