/*
 * Renders an archive entry as a "more" text. Tapping it asks TranslationManager to add archive
 * content to the translation, then empties this view's parent. The view shows no widget data, so
 * neither the constructor nor update fills anything. Both sharing methods return null.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.TranslationManager;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.ArchiveWidget;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

import sts.molodezhka.R;

public class ArchiveWidgetView extends WidgetView {
    private ArchiveWidget mWidget;
    public ArchiveWidgetView(Context context, WidgetStateStorage widgetStateStorage){
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.Archive);
    }

    public ArchiveWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage){
        this(context, widgetStateStorage);
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Archive)){
            throw new RuntimeException(TYPE_ERROR);
        }
        // No fill step follows, since the layout shows no widget data.
        mWidget = (ArchiveWidget) widgetInfo;
    }

    @Override
    protected void onCreate(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_archive, parent, true);
        TextView tv = (TextView) v.findViewById(R.id.more);
        // The "more" text is made clickable so it reacts to taps like a button.
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The archive is added before the parent is cleared, and the cast requires this
                // view to sit inside a ViewGroup at click time.
                TranslationManager.INSTANCE.addArchiveToTranslation();
                ((ViewGroup)getParent()).removeAllViews();
            }
        });
    }

    @Override
    public WidgetView update(BaseWidget widgetInfo) {
        if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Archive)){
            throw new RuntimeException(TYPE_ERROR);
        }
        mWidget = (ArchiveWidget) widgetInfo;
        return this;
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
}
