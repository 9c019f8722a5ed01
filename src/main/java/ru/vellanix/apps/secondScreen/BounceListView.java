/*
 * A ListView subclass whose three constructors each defer to the matching platform constructor and
 * then call the shared init hook, so any setup placed there runs however the view is built.
 */
package ru.vellanix.apps.secondScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BounceListView extends ListView {

    private static final String TAG = "BounceListView";

    public BounceListView(Context context) {
        super(context);
        init();
    }

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BounceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }
}
