package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory to build Widget (inherited from {@link BaseWidget}) object from JSONObject which represents widget.
 * Invoke {@link #parseWidget(JSONObject)} static method to build widget.  
 */
public class WidgetFactory {
	
	private static final String TAG = "WidgetFactory";
	
	/**
	 * @param json JSON object which represents widget.
	 * @return Concrete Widget (inherited from {@link BaseWidget} ) or null if the type is unknown
	 * @throws JSONException
	 */
	public static BaseWidget parseWidget(JSONObject json) throws JSONException {
		BaseWidget widget = null;
		String type = json.getString("type");
		// String switch matching is exact and case-sensitive, so each label must equal the
		// incoming type verbatim, including "whats_is". ThisIsSSWidget has no case because it is
		// built from a Context.
		switch (type) {
		case "advertising":
			widget = new AdWidget(json);
			break;
		case "image_popup":
			widget = new PopupImageWidget(json);
			break;
		case "episode":
			widget = new EpisodeWidget(json);
			break;
		case "catch_frame":
			widget = new CatchFrameWidget(json);
			break;
		case "buy_melody":
			widget = new BuyMelodyWidget(json);
			break;
		case "slider":
			widget = new SliderWidget(json);
			break;
		case "social":
			widget = new SocialWidget(json);
			break;
		case "adv_video":
			widget = new AdvVideoWidget(json);
			break;
		case "who_is":
			widget = new WhoIsWidget(json);
			break;
		case "quiz":
			widget = new QuizWidget(json);
			break;
		case "text":
			widget = new TextWidget(json);
			break;
		case "vote":
			widget = new VoteWidget(json);
			break;
		case "delete_widget":
			widget = new DeleteWidget(json);
			break;
		case "image":
			widget = new ImageWidget(json);
			break;
		case "promo":
			widget = new PromoWidget(json);
			break;
		case "video":
			widget = new VideoWidget(json);
			break;
		case "prediction":
			widget = new PredictionWidget(json);
			break;
		case "team_profile":
			widget = new TeamProfileWidget(json);
			break;
		case "whats_is":
			widget = new WhatsThisWidget(json);
			break;
		}
		
		if (widget == null) {
			Log.w(TAG, "Unknown widget type.");
		}
		return widget;
	}
	
}
