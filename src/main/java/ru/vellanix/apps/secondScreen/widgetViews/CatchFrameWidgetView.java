/*
 * Shows a timed "catch the frame" widget: an optional image, a bottom result block and a photo
 * button that the user presses at a specific moment. On press, the current time is compared with a
 * target moment built from the widget's timing fields. The outcome, 1 for a hit and -1 for a miss,
 * is saved in session storage and reported to Achievements. fillWidgetView reads that stored value
 * back and redraws one of three states (initial, positive, negative), so a re-shown widget keeps
 * its outcome and its disabled button. fillWidgetView and the click handler depend on the views,
 * fetcher and image size assigned in onCreate.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.Achievements;
import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.CatchFrameWidget;

import sts.molodezhka.R;

public class CatchFrameWidgetView extends WidgetView{
    private CatchFrameWidget mWidget;

    private TextView mLeftBottomText;
    private TextView mRightBottomText;
    private ImageView mImage;
    private ImageView mShareBtn;

    private PhotoFetcher mPhotoFetcher;

    private View mImageFrame;
    private View mBottomFrame;
    private ImageButton mPhotoBtn;

    /**
     * Half-width of the hit window in milliseconds; the check accepts deltas strictly between
     * -6000 and 4000 ms, so it allows pressing up to 6 s early but under 4 s late.
     */
    private static final int DELTA_TIME = 6000; //Milliseconds

    /**
     * Screen width in pixels, passed to loadPhoto as the target size for the image.
     */
    private int mImageSize;

    /**
     * Rejects any widget whose type is not CatchFrame with a RuntimeException before the cast,
     * then draws the widget's content straight away.
     */
    public CatchFrameWidgetView(Context context, BaseWidget widget, WidgetStateStorage widgetStateStorage) {
        this(context, widgetStateStorage);

        if (!widget.getType().equals(BaseWidget.WidgetType.CatchFrame)) {
            throw new RuntimeException(TYPE_ERROR);
        }

        mWidget = (CatchFrameWidget) widget;
        fillWidgetView();
    }

    public CatchFrameWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.CatchFrame);
    }

    @Override
    protected void onCreate(ViewGroup root) {
        // The second argument to the shared PhotoFetcher instance is null here, matching the other
        // widget views.
        mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with attachToRoot true adds the layout to root and returns root, so the
        // lookups below search inside root.
        View rootView = inflater.inflate(R.layout.widget_catch_frame, root, true);

        mImageFrame = rootView.findViewById(R.id.image_frame);
        mImage = (ImageView)rootView.findViewById(R.id.image);
        mPhotoBtn = (ImageButton)rootView.findViewById(R.id.photo_btn);
        mBottomFrame = rootView.findViewById(R.id.result_block);
        mLeftBottomText = (TextView)rootView.findViewById(R.id.result);
        mShareBtn = (ImageView)rootView.findViewById(R.id.share_btn);
        mRightBottomText = (TextView)rootView.findViewById(R.id.result_description);

        setOnPhotoBtnClickListener(mPhotoBtn);

        Resources res = getContext().getResources();
        mImageSize = res.getDisplayMetrics().widthPixels;
    }

    private void setOnPhotoBtnClickListener(final ImageButton button) {
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Time fields are seconds and are scaled to ms; recognition time is an epoch-ms
                // value. Example: time 100, offset 40, frame 3, recognition 65000 ms ago gives
                // 65000-60000-3000 = 2000, which is inside the window, so a hit. With frame 0 it
                // is 5000, which is a miss.
                long offset = (mWidget.getTime() -mWidget.getRecognitionOffset())*1000L;
                long deltaTime = System.currentTimeMillis() - mWidget.getRecognitionTime() - offset
                        - mWidget.getFrameTime()*1000L;
                // The upper bound is DELTA_TIME - 2000 (4000 ms), so the window is asymmetric
                // around the target moment.
                if (deltaTime < DELTA_TIME - 2000 && deltaTime > -DELTA_TIME) {
                    showPositiveText();
                    getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "catchFrameResult", 1);
                    Achievements.INSTANCE.markAsInteracted(mWidget.getId(), mWidget.getType().toString(), true, getContext());
                } else {
                    showNegativeText();
                    getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "catchFrameResult", -1);
                    Achievements.INSTANCE.markAsInteracted(mWidget.getId(), mWidget.getType().toString(), false, getContext());
                }
                // Only one attempt is allowed; fillWidgetView keeps the button disabled afterwards
                // because the stored result is non-zero.
                button.setEnabled(false);
            }
        });
        // Darkens the icon while the finger is down or moving and restores it on up or cancel.
        // mutate keeps the filter from leaking into other users of the same drawable state.
        // Returning false lets the click listener above still fire.
        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_MOVE) {
                    button.getDrawable().mutate().setColorFilter(0xff666666, PorterDuff.Mode.MULTIPLY);
                }
                if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                    button.getDrawable().mutate().clearColorFilter();
                }
                return false;
            }
        });
    }

    /**
     * Neutral state before any attempt: no background, right padding only, the widget description
     * or the touch_frame string when the description is null, and the result text and share button
     * hidden.
     */
    private void showInitialText() {
        mBottomFrame.setBackgroundResource(0);
        int pw = (int)getResources().getDimension(R.dimen.ss_small_margin);
        mBottomFrame.setPadding(0, 0, pw, 0);
        String description = mWidget.getDescription() == null ?
                getResources().getString(R.string.touch_frame) :
                    mWidget.getDescription();
        mLeftBottomText.setText(description);
        mLeftBottomText.setTextColor(getResources().getColor(android.R.color.black));
        mRightBottomText.setVisibility(View.GONE);

        mImage.setClickable(true);
        mShareBtn.setVisibility(View.GONE);
    }

    /**
     * Hit state: blue rounded background with symmetric padding, the success text plus the bonus
     * text, image no longer clickable, share button shown.
     */
    private void showPositiveText() {
        mBottomFrame.setBackgroundResource(R.drawable.ss_round_rect_mid_blue);
        int pw = (int)getResources().getDimension(R.dimen.ss_small_margin);
        mBottomFrame.setPadding(pw, 0, pw, 0);

        mLeftBottomText.setTextColor(getResources().getColor(R.color.ss_blue));
        mLeftBottomText.setText(R.string.catch_ok);
        mRightBottomText.setVisibility(View.VISIBLE);
        mRightBottomText.setTextColor(getResources().getColor(R.color.ss_blue));
        mRightBottomText.setText(R.string.plus_rate);

        mImage.setClickable(false);
        mShareBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Miss state: red background and failure text, with the right-hand text hidden and the share
     * button shown.
     */
    private void showNegativeText() {
        int pw = (int)getResources().getDimension(R.dimen.ss_small_margin);
        mBottomFrame.setPadding(pw, 0, pw, 0);
        mBottomFrame.setBackgroundResource(R.drawable.ss_round_rect_lt_red);

        mLeftBottomText.setTextColor(getResources().getColor(R.color.ss_red));
        mLeftBottomText.setText(R.string.catch_fail);
        mRightBottomText.setVisibility(View.GONE);

        mImage.setClickable(false);
        mShareBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Same type guard as the constructor; replaces the widget and redraws it, including the saved
     * result for the new widget's id.
     */
    @Override
    public WidgetView update(BaseWidget widget) {
        if (!widget.getType().equals(BaseWidget.WidgetType.CatchFrame)) {
            throw new RuntimeException(TYPE_ERROR);
        }

        mWidget = (CatchFrameWidget) widget;
        fillWidgetView();
        return this;
    }

    private void fillWidgetView() {
        changeShareButtonState();
        // A widget without an image hides the whole image frame instead of loading anything.
        if (mWidget.getImage() == null) {
            mImageFrame.setVisibility(View.GONE);
        } else {
            mImageFrame.setVisibility(View.VISIBLE);
            mPhotoFetcher.loadPhoto(mWidget.getImage(), mImage, mImageSize, 0, false);
        }

        // A missing stored result counts as 0, meaning not attempted. A value outside -1, 0 and 1
        // matches no case and leaves the text and button as they were.
        Integer res = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "catchFrameResult");
        if(res == null)
            res = 0;

        switch(res) {
        case -1:
            showNegativeText();
            mPhotoBtn.setEnabled(false);
            break;
        case 0:
            showInitialText();
            mPhotoBtn.setEnabled(true);
            break;
        case 1:
            showPositiveText();
            mPhotoBtn.setEnabled(false);
            break;
        }
    }

    @Override
    public BaseWidget getWidgetInfo() {
        return mWidget;
    }

    @Override
    public String getTextForSharing() {
        return mWidget.getDescription();
    }

    @Override
    public String getImageUrlForSharing() {
        // The single image is wrapped in a one-element array because getCurrentImageUrl takes an
        // array.
        return getCurrentImageUrl(new BaseWidget.BaseImage[]{mWidget.getImage()});
    }

    @Override
    protected long getUid() {
        return mWidget.getId();
    }

}
