/*
 * An ImageView that darkens its drawable by multiplying it with grey while it is touched, and
 * clears the filter on release or cancel. The touch listener returns false, so normal click
 * handling still runs. Calling setOnTouchListener later replaces this behaviour.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class FadeButton extends ImageView{

    public FadeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FadeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FadeButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // mutate keeps the filter from affecting other views that share this
                    // drawable's state; MULTIPLY by grey darkens it.
                    getDrawable().mutate().setColorFilter(0xffaaaaaa, PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Keep the filter while the finger moves
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    getDrawable().mutate().clearColorFilter();
                }

                // Returning false leaves the event unconsumed so clicks still reach the view.
                return false;
            }
        });


    }

}
