/*
 * Describes a fixed intro widget built from app string resources rather than server JSON; its
 * description can be replaced by text from NetConfig.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.NetConfig;

import sts.molodezhka.R;

/**
 * Widget for initial screen 
 */
public class ThisIsSSWidget extends BaseWidget {

	private String mTitle;
	private String mDescription;
	
	public ThisIsSSWidget(Context context) {
		super(new JSONObject());
		setType(WidgetType.ThisIsSS);
		// There is no server JSON behind this widget, so time and id both get -1.
		setTime(-1);
		setId(-1);

		Resources res = context.getResources();
		mTitle = res.getString(R.string.this_is_second_screen_title);
		mDescription = res.getString(R.string.this_is_second_screen_description);
	}
	
	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		// NetConfig is read on every call, so a non-null server text wins over the resource
		// description as soon as one is available.
		String netText = NetConfig.INSTANCE.getStartWidgetText(); 
		return netText == null ? mDescription : netText;
	}
}
