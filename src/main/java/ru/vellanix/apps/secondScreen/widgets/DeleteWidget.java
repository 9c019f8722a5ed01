/*
 * Represents a request to remove a widget; forWidget builds the JSON for an existing widget and
 * passes it through the normal constructor.
 */
package ru.vellanix.apps.secondScreen.widgets;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteWidget extends BaseWidget {
    public DeleteWidget(JSONObject json) {
        super(json);
        setType(WidgetType.Delete);
    }

    public static DeleteWidget forWidget(BaseWidget baseWidget, long offset) {
        assert baseWidget != null : "widget mustn't be null";
        // The payload carries the target widget's id under "uid", the given offset, and both flags
        // false.
        JSONObject data = new JSONObject();
        try {
            data.put("uid", baseWidget.getId());
            data.put("offset", offset);
            data.put("temporary", false);
            data.put("overlay", false);
        } catch (JSONException e) {
        }
        return new DeleteWidget(data);
    }
}
