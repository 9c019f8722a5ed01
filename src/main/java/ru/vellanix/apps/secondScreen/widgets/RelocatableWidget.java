/*
 * Base for widgets that report a relocation time delta through getRelocateDeltaTime().
 */
package ru.vellanix.apps.secondScreen.widgets;

import org.json.JSONObject;

public abstract class RelocatableWidget extends BaseWidget {
    public RelocatableWidget(JSONObject json) {
        super(json);
    }

    public abstract int getRelocateDeltaTime();

}
