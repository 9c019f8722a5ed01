/*
 * Binds the fragment's widget list to ListView rows, building each row through WidgetViewFactory
 * with the shared state storage. Binding a widget with a positive id marks it as shown in
 * Achievements; on its first binding it also requests its pixel, if it implements the listener,
 * sends a view event, then clears its first-shown flag.
 */
package ru.vellanix.apps.secondScreen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import ru.vellanix.apps.secondScreen.analytics.Analytics;
import ru.vellanix.apps.secondScreen.widgetViews.WidgetViewFactory;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

public class TranslationAdapter extends BaseAdapter { // Адаптер для вывода трансляции
    /**
     * Held by reference: the owner edits this list and calls notifyDataSetChanged.
     */
    private ArrayList<BaseWidget> mWidgets;
    private WidgetStateStorage mWidgetStateStorage;

    public TranslationAdapter(ArrayList<BaseWidget> widgets, WidgetStateStorage widgetStateStorage) {
        mWidgets = widgets;
        mWidgetStateStorage = widgetStateStorage;
    }

    @Override
    public int getCount() {
        return (mWidgets == null ? 0 : mWidgets.size());
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so they shift whenever widgets are prepended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseWidget widget = mWidgets.get(position);
        // Widgets with an id of zero or less skip achievement marking and analytics.
        if (widget.getId() > 0L) {
            Achievements.INSTANCE.markWidgetAsShown(widget.getId(), parent.getContext());
            if (widget.isFirstShown()) {
                if (widget instanceof RaltevioManager.RaltevioOnShownListener) {
                    RaltevioManager.INSTANCE.requestForPixel(((RaltevioManager.RaltevioOnShownListener) widget).getRaltevioUrl());
                }
                Analytics.sendViewEvent(parent.getContext(), widget.getType().toString(), widget.getId());
                // Clearing the flag keeps later rebinds of the same widget from sending events
                // again.
                widget.makeNotFirstShown();
            }
        }
        return WidgetViewFactory.createWidget(parent.getContext(), widget, convertView, mWidgetStateStorage);
    }
}
