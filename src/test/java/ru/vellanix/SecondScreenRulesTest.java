/*
 * Checks three second-screen rules against the app's classes under Robolectric. A stored
 * scenario's widget list is parsed through WidgetFactory, and each widget's class, type and fields
 * are checked. Achievements marks go to the local test servers that App.servers() starts, with one
 * score request failed, and the requests are then counted. NetConfig's pull is failed once and
 * pulled again from inside its own callback. The two network tests wait on App.until for requests
 * or answers rather than for a fixed time.
 */
package ru.vellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.vellanix.apps.secondScreen.Achievements;
import ru.vellanix.apps.secondScreen.NetConfig;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.CatchFrameWidget;
import ru.vellanix.apps.secondScreen.widgets.VoteWidget;
import ru.vellanix.apps.secondScreen.widgets.WidgetFactory;
import sts.molodezhka.App;

/** The rules the second-screen jobs rest on: widgets read by type, marks sent again, the config pulled again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondScreenRulesTest {

    /** Each type of a scenario becomes its widget, with its uid, offset and share flag; an unknown type is none. */
    @Test
    public void widgetsByType() throws Exception {
        // Reads scenario 1012 from the stub file on disk; the path is relative, so the test must
        // run from the directory that holds stubs/.
        JSONArray widgets = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/secondscreen/scenarios.json")),
                StandardCharsets.UTF_8)).getJSONObject("1012").getJSONArray("widgets");
        // Keyed by the JSON type in a TreeMap, so its toString lists the types sorted, one entry
        // per type; a later widget of the same type replaces the earlier one.
        Map<String, String> read = new TreeMap<>();
        Map<Long, BaseWidget> byUid = new TreeMap<>();
        for (int i = 0; i < widgets.length(); i++) {
            BaseWidget w = WidgetFactory.parseWidget(widgets.getJSONObject(i));
            // Records the class name and the type the widget reports; delete_widget reports as
            // delete, so the JSON type and the WidgetType name need not match.
            read.put(widgets.getJSONObject(i).getString("type"), w.getClass().getSimpleName() + ":" + w.getType());
            // Delete widgets are kept out of the uid map; if one shared a uid with another widget,
            // put would otherwise replace that widget.
            if (w.getType() != BaseWidget.WidgetType.Delete) byUid.put(w.getId(), w);
        }
        assertEquals("{adv_video=AdvVideoWidget:adv_video, advertising=AdWidget:advertising, buy_melody=BuyMelodyWidget:buy_melody, "
                + "catch_frame=CatchFrameWidget:catch_frame, delete_widget=DeleteWidget:delete, episode=EpisodeWidget:episode, "
                + "image=ImageWidget:image, image_popup=PopupImageWidget:image_popup, prediction=PredictionWidget:prediction, "
                + "promo=PromoWidget:promo, quiz=QuizWidget:quiz, slider=SliderWidget:slider, social=SocialWidget:social, "
                + "team_profile=TeamProfileWidget:team_profile, text=TextWidget:text, video=VideoWidget:video, "
                + "vote=VoteWidget:vote, whats_is=WhatsThisWidget:whats_is, who_is=WhoIsWidget:who_is}", read.toString());
        assertEquals(9, byUid.get(1203L).getTime());
        // Sharing is set per widget: 1206 is not shareable while 1224 is, so one default for all
        // widgets would fail one of the two checks.
        assertFalse(byUid.get(1206L).isShareable());
        assertTrue(byUid.get(1224L).isShareable());
        assertTrue(byUid.get(1222L).isOverlayWidget());
        // A frame's time counts from the widget's offset; votes are listed by their number.
        assertEquals(2, ((CatchFrameWidget) byUid.get(1217L)).getFrameTime());
        assertEquals(Arrays.asList("Да", "Нет"), Arrays.asList(((VoteWidget) byUid.get(1215L)).getVariants()));
        // An unknown type gives null rather than an exception, so callers of parseWidget must
        // check for null.
        assertNull(WidgetFactory.parseWidget(new JSONObject("{\"type\":\"poll\",\"uid\":1}")));
    }

    /** A catch mark the demon failed to take is sent at the next catch; the card's view mark stays sent once. */
    @Test
    public void failedCatchMarkSentAgain() throws Exception {
        // Starts the local servers the marks are sent to; the counts below look for text such as
        // w_id=9301 in what those servers received.
        App.servers();
        Context c = RuntimeEnvironment.getApplication();
        Achievements.INSTANCE.markWidgetAsShown(9301, c);
        // Waiting for the view mark first keeps it apart from the catch mark, so the counts below
        // come in a known order.
        App.until("the view mark", () -> App.count("w_id=9301") == 1);
        // The at and times values name the score endpoint and a single failure, so only the first
        // catch mark below fails.
        App.get("http://stand-in.local/fail?at=demon.videomore.ru/score&times=1");
        Achievements.INSTANCE.markAsInteracted(9301, "catch_frame", true, c);
        // The failed catch mark is still counted once it arrives.
        App.until("the failed catch mark", () -> App.count("catch_frame=true") == 1);
        // The pause lets any early resend arrive, so it would show in the later counts.
        App.idleFor(500);
        // Shown again before the second catch; by the rule under test this sends no second view
        // mark.
        Achievements.INSTANCE.markWidgetAsShown(9301, c);
        Achievements.INSTANCE.markAsInteracted(9301, "catch_frame", true, c);
        App.until("the catch mark again", () -> App.count("catch_frame=true") == 2);
        // The pause lets any duplicate view mark or catch mark arrive before the final count.
        App.idleFor(500);
        // Three requests name the widget: the one view mark and the two catch marks; a view mark
        // sent again would make four.
        assertEquals(3, App.count("w_id=9301"));
    }

    /** A config pull that failed is pulled again from its callback, and answered again. */
    @Test
    public void configPulledAgainFromItsCallback() throws Exception {
        App.servers();
        // Fails the next start_widget.json request once, so the first pull answers false and the
        // next one true.
        App.get("http://stand-in.local/fail?at=videomore.ru/api/start_widget.json&times=1");
        List<Boolean> answers = new ArrayList<>();
        NetConfig.INSTANCE.pullOrUpdate(new NetConfig.OnUpdateCallback() {
            @Override
            public void onNetConfigUpdate(boolean withSuccess) {
                answers.add(withSuccess);
                // Pulling again from inside the callback passes this same callback, so the second
                // answer lands in the same list; if pulls kept failing, this would keep pulling
                // until one succeeded.
                if (!withSuccess) NetConfig.INSTANCE.pullOrUpdate(this);
            }
        });
        App.until("the second answer", () -> answers.size() == 2);
        // False then true: the failure is reported once and the pull made from the callback
        // succeeds.
        assertEquals(Arrays.asList(false, true), answers);
    }
}
