/*
 * A button that toggles between an expand label with a maximise icon and a hide label with a
 * minimise icon. Its own toggle listener is installed through super.setOnClickListener. The
 * overridden setOnClickListener only stores the caller's listener, which runs after the toggle, so
 * isExpand already reflects the new state inside it.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import sts.molodezhka.R;

public class ExpandButton extends Button {

    private boolean mIsExpanded;
    /**
     * The external listener, called after each toggle; it may be null.
     */
    private OnClickListener mOnclickListener;

    public ExpandButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ExpandButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        Resources res = getResources();

        mIsExpanded = false;
        setBackgroundResource(R.drawable.ss_round_rect_gray);
        setText(R.string.expand);
        setTextColor(res.getColor(R.color.ss_blue));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.ss_expand_button_text));
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.maximise, 0, 0, 0);
        setCompoundDrawablePadding((int) res.getDimension(R.dimen.ss_drawable_padding));
        // Calls super directly because this class's own setOnClickListener would only store the
        // listener instead of installing it.
        super.setOnClickListener(new OnClickListener() {
             @Override
            public void onClick(View v) {
                // The state flips before the label changes and before the external listener runs.
                mIsExpanded = !mIsExpanded;

                if(mIsExpanded) {
                    setText(R.string.hide);
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.minimise, 0, 0, 0);
                } else {
                    setText(R.string.expand);
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.maximise, 0, 0, 0);
                }

                if(mOnclickListener != null)
                    mOnclickListener.onClick(v);
            }
        });
    }

    /**
     * Never replaces the internal toggle listener; it only sets the listener that is called
     * afterwards.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnclickListener = l;
    }

    public boolean isExpand() {
        return mIsExpanded;
    }

    /**
     * Same effect as setExpandState(false). Neither method calls the external listener.
     */
    public void setInitialState() {
        mIsExpanded = false;
        setText(R.string.expand);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.maximise, 0, 0, 0);
    }

    /**
     * Sets the state and its matching label and icon directly, without toggling or notifying.
     */
    public void setExpandState(boolean expanded) {
        mIsExpanded = expanded;
        setText(expanded ? R.string.hide : R.string.expand);
        setCompoundDrawablesWithIntrinsicBounds(expanded ? R.drawable.minimise : R.drawable.maximise, 0, 0, 0);
    }
}
