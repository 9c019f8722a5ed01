/*
 * Builds from an empty JSON object, so only base defaults apply and the type is Archive.
 */
package ru.vellanix.apps.secondScreen.widgets;

import org.json.JSONObject;

public class ArchiveWidget extends BaseWidget {

    private final static String TAG = "ArchiveWidget";

    public ArchiveWidget() {
        super(new JSONObject());
        setType(WidgetType.Archive);
    }

}
