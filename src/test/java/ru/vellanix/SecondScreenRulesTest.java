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
import ru.vellanix.apps.secondScreen.widgets.AchievementWidget;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.CatchFrameWidget;
import ru.vellanix.apps.secondScreen.widgets.VoteWidget;
import ru.vellanix.apps.secondScreen.widgets.WidgetFactory;
import sts.molodezhka.App;

/** The rules the second-screen jobs rest on: widgets read by type, and what a score mark answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondScreenRulesTest {

    /** Each type of a scenario becomes its widget, with its uid, offset and share flag; an unknown type is none. */
    @Test
    public void widgetsByType() throws Exception {
        JSONArray widgets = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/secondscreen/scenarios.json")),
                StandardCharsets.UTF_8)).getJSONObject("1012").getJSONArray("widgets");
        Map<String, String> read = new TreeMap<>();
        Map<Long, BaseWidget> byUid = new TreeMap<>();
        for (int i = 0; i < widgets.length(); i++) {
            BaseWidget w = WidgetFactory.parseWidget(widgets.getJSONObject(i));
            read.put(widgets.getJSONObject(i).getString("type"), w.getClass().getSimpleName() + ":" + w.getType());
            if (w.getType() != BaseWidget.WidgetType.Delete) byUid.put(w.getId(), w);
        }
        assertEquals("{adv_video=AdvVideoWidget:adv_video, advertising=AdWidget:advertising, buy_melody=BuyMelodyWidget:buy_melody, "
                + "catch_frame=CatchFrameWidget:catch_frame, delete_widget=DeleteWidget:delete, episode=EpisodeWidget:episode, "
                + "image=ImageWidget:image, image_popup=PopupImageWidget:image_popup, prediction=PredictionWidget:prediction, "
                + "promo=PromoWidget:promo, quiz=QuizWidget:quiz, slider=SliderWidget:slider, social=SocialWidget:social, "
                + "team_profile=TeamProfileWidget:team_profile, text=TextWidget:text, video=VideoWidget:video, "
                + "vote=VoteWidget:vote, whats_is=WhatsThisWidget:whats_is, who_is=WhoIsWidget:who_is}", read.toString());
        assertEquals(9, byUid.get(1203L).getTime());
        assertFalse(byUid.get(1206L).isShareable());
        assertTrue(byUid.get(1224L).isShareable());
        assertTrue(byUid.get(1222L).isOverlayWidget());
        // A frame's time counts from the widget's offset; votes are listed by their number.
        assertEquals(2, ((CatchFrameWidget) byUid.get(1217L)).getFrameTime());
        assertEquals(Arrays.asList("Да", "Нет"), Arrays.asList(((VoteWidget) byUid.get(1215L)).getVariants()));
        assertNull(WidgetFactory.parseWidget(new JSONObject("{\"type\":\"poll\",\"uid\":1}")));
    }

    /** A mark that crosses no achievement's score answers none; the one that crosses it answers that achievement. */
    @Test
    public void scoreAnswers() throws Exception {
        App.servers();
        Context context = RuntimeEnvironment.getApplication();
        List<AchievementWidget> unlocked = new ArrayList<>();
        Achievements.INSTANCE.setOnAchievementUnlockedListener(unlocked::add);
        Achievements.INSTANCE.markWidgetAsSharedTo(1203, "vk", context);
        SecondScreenJobsTest.until("the first share's score", () -> App.received().contains("w_id=1203_vk"));
        App.idleFor(500);
        assertTrue(unlocked.isEmpty());
        Achievements.INSTANCE.markWidgetAsSharedTo(1203, "fb", context);
        SecondScreenJobsTest.until("the achievement", () -> !unlocked.isEmpty());
        assertEquals("Зритель", unlocked.get(0).getTitle());
        assertEquals(1, unlocked.size());
    }
}
