package ru.vellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowViewRootImpl;

import ru.vellanix.apps.secondScreen.SecondScreenFragment;
import ru.vellanix.apps.secondScreen.TranslationAdapter;
import ru.vellanix.apps.secondScreen.TranslationManager;
import ru.vellanix.apps.secondScreen.VideoPlayer;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.Social.ShareActivity;
import ru.vellanix.apps.secondScreen.widgetViews.WidgetView;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.DeleteWidget;
import ru.vellanix.apps.secondScreen.widgets.EpisodeWidget;
import ru.vellanix.apps.secondScreen.widgets.WidgetFactory;
import sts.molodezhka.App;
import sts.molodezhka.R;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.fragments.MainMenuActivity;

/**
 * J22–J28: the second screen reached from the phone main menu, with the live broadcast the recognition server
 * hears, and a TV near the phone playing episode 12.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondScreenJobsTest {

    static final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        App.servers();
        App.network(true, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.clearSource();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        controllers.clear();
        TranslationManager.INSTANCE.stop();
    }

    /**
     * A TV near the phone plays episode 12 from the given second on, in real time: per 0.1 s the microphone hears
     * the level its fingerprints hold (the recognition config's local data). After that many recordings it is off.
     */
    static void tv(int fromSecond, int recordings) throws Exception {
        int[] levels = Files.readAllLines(Paths.get("stubs/data/secondscreen/1012.sign"))
                .stream().mapToInt(Integer::parseInt).toArray();
        long start = System.currentTimeMillis() - fromSecond * 1000L;
        Map<AudioRecord, long[]> heard = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                long[] at = heard.computeIfAbsent(record, r -> new long[]{heard.size() < recordings
                        ? (System.currentTimeMillis() - start) / 100 * 800 : -1});
                if (at[0] < 0) return size;
                for (int i = 0; i + 1 < size; i += 2, at[0]++) {
                    int v = levels[(int) (at[0] / 800)] * (at[0] % 2 == 0 ? 1 : -1);
                    b[off + i] = (byte) v;
                    b[off + i + 1] = (byte) (v >> 8);
                }
                try {
                    Thread.sleep(Math.max(0, start + at[0] / 8 - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** The phone main menu, its window focused as the device's window manager does. */
    static MainMenuActivity menu() {
        MainMenuActivity menu = open(MainMenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class));
        ((ShadowViewRootImpl) Shadow.extract(menu.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        return menu;
    }

    /** The phone main menu's second-screen button followed. */
    static MainActivity feed() throws Exception {
        MainMenuActivity menu = menu();
        click(menu.getWindow().getDecorView(), "Второй экран");
        Intent next = shadowOf(menu).getNextStartedActivity();
        controllers.remove(0).pause().stop();
        return open(MainActivity.class, next);
    }

    /**
     * The live broadcast (episode 11, which the server hears in the recordings sent) is recognised, then the TV
     * plays episode 12 from its start and its scenario begins.
     */
    static void broadcast() throws Exception {
        ShadowAudioRecord.clearSource();
        App.until("episode 11 on air", () -> onAir("Серия 11, сезон 1"));
        tv(0, Integer.MAX_VALUE);
        App.until("episode 12's widgets", () -> has(1223));
    }

    static boolean onAir(String episode) {
        for (BaseWidget w : TranslationManager.INSTANCE.getAllWidgets()) {
            if (w instanceof EpisodeWidget && episode.equals(((EpisodeWidget) w).getTitle())) return true;
        }
        return false;
    }

    static boolean has(long uid) {
        for (BaseWidget w : TranslationManager.INSTANCE.getAllWidgets()) if (w.getId() == uid) return true;
        return false;
    }

    static void click(View root, String text) {
        View v = App.find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        assertTrue(text + " can be tapped", v.isEnabled());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the feed to that position, laid out at once. */
    static ListView scroll(Activity feed, int pos) {
        ListView list = feed.findViewById(R.id.listView);
        list.setSelection(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list;
    }

    /** The feed's cards from the top, their widgets' uids, scrolling through it as a user does. */
    static List<Long> cards(Activity feed) {
        List<Long> uids = new ArrayList<>();
        for (int pos = 1; pos < ((ListView) feed.findViewById(R.id.listView)).getCount(); pos++) {
            ListView list = scroll(feed, pos);
            uids.add(((WidgetView) list.getChildAt(pos - list.getFirstVisiblePosition())).getWidgetInfo().getId());
        }
        scroll(feed, 0);
        return uids;
    }

    /** The uid of the feed's top card. */
    static long top(Activity feed) {
        ListView list = scroll(feed, 1);
        return ((WidgetView) list.getChildAt(1 - list.getFirstVisiblePosition())).getWidgetInfo().getId();
    }

    /** The card of that widget, scrolled to. */
    static WidgetView card(Activity feed, long uid) {
        for (int pos = 1; pos < ((ListView) feed.findViewById(R.id.listView)).getCount(); pos++) {
            ListView list = scroll(feed, pos);
            WidgetView v = (WidgetView) list.getChildAt(pos - list.getFirstVisiblePosition());
            if (v.getWidgetInfo().getId() == uid) return v;
        }
        throw new AssertionError("no card " + uid);
    }

    /** The link or screen the last tap opened from that activity. */
    static Intent opened(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Taps the card's picture. */
    static void tapPicture(WidgetView card) {
        tappable(card.findViewById(R.id.photoContainer)).performClick();
    }

    static View tappable(View v) {
        for (int i = 0; !v.hasOnClickListeners() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = tappable(((ViewGroup) v).getChildAt(i));
            if (found.hasOnClickListeners()) return found;
        }
        return v;
    }

    @Test
    public void j22RecognitionLoop() throws Exception {
        Activity feed = feed();
        App.until("episode 11 on air", () -> onAir("Серия 11, сезон 1"));
        // The recognition config and its local data are fetched when the second screen first starts in this run.
        String all = App.get("http://stand-in.local/requests");
        assertTrue(all.contains("GET config.service.example/config/app.json"));
        assertTrue(all.contains("GET api.tvservice.example/local/1012.sign"));
        String received = App.received();
        // The live broadcast is recognised by the server from the recordings' fingerprints.
        assertTrue(received.matches("(?s).*POST api.tvservice.example/recognition.json\\?fp_type=1&is_wav=0"
                + "&pid=YOUR_TELEZAM_PID&rand=\\d+&sid=\\w+&sign=[0-9a-f]{32} (0 ){10}\n.*"));
        assertTrue(received.contains("scenario.json?app_id=YOUR_VIDEOMORE_APP_ID&project_id=1&track_id=1011&sig="));

        // Episode 12 heard once, then the live broadcast again: no switch.
        long sent = App.count("POST api.tvservice.example/recognition.json"), switches = App.count("track_id=1012");
        tv(3, 1);
        App.until("two more recognitions", () -> App.count("POST api.tvservice.example/recognition.json") >= sent + 3);
        assertEquals(switches, App.count("track_id=1012"));
        assertTrue(onAir("Серия 11, сезон 1"));

        // Heard twice: its scenario, its widgets by their offsets, a child after its parent, a delete.
        tv(0, Integer.MAX_VALUE);
        App.until("episode 12's first widgets", () -> has(1223) && has(1224));
        assertEquals(switches + 1, App.count("track_id=1012"));
        assertFalse(has(1219));
        App.until("the widgets of second 9", () -> has(1203));
        assertFalse(has(1204));
        App.screen(feed, "j22-1-episode12");
        App.until("the prediction", () -> has(1214));
        // Each relocation reaches the listeners once: a delete of the widget's old place, then the widget.
        AtomicInteger relocations = new AtomicInteger();
        TranslationManager.OnTranslationUpdateListener moves = new TranslationManager.OnTranslationUpdateListener() {
            @Override
            public void onTranslationUpdate(BaseWidget[] widgets) {
                if (widgets.length == 2 && widgets[0] instanceof DeleteWidget && widgets[1].getId() == 1214) {
                    relocations.incrementAndGet();
                }
            }

            @Override
            public void onShowUnrecognizedWidgets(ArrayList<BaseWidget> widgets) {
            }

            @Override
            public void clearWidgets() {
            }
        };
        TranslationManager.INSTANCE.addListener(moves);
        WidgetView prediction = card(feed, 1214);
        click(prediction, "Медведи");
        assertTrue(App.text(prediction).contains("До результатов"));
        App.until("the child widget, 7 s after its parent", () -> has(1204));
        // The prediction's result is due 6 s after it came: then it moves to the top, showing it.
        assertEquals(1204, top(feed));
        App.until("the prediction relocated to the top", () -> top(feed) == 1214);
        assertTrue(App.text(card(feed, 1214)).contains("Прогноз сбылся!"));
        App.screen(feed, "j22-2-relocated");
        App.until("the delete widget's removal", () -> !has(1225));
        TranslationManager.INSTANCE.removeListener(moves);
        assertEquals(1, relocations.get());
    }

    /** A track switch cancels what episode 12 still had pending: the child card due 7 s after its parent. */
    @Test
    public void j22SwitchCancelsPendingWidgets() throws Exception {
        feed();
        broadcast();
        App.until("the parent of second 9", () -> has(1203));
        long childDue = System.currentTimeMillis() + 7000;
        // The TV goes off: the live broadcast is heard again, and the app switches back to it.
        ShadowAudioRecord.clearSource();
        App.until("episode 11 on air", () -> onAir("Серия 11, сезон 1"));
        assertTrue("switched before the child was due", System.currentTimeMillis() < childDue);
        App.idleFor(childDue + 1000 - System.currentTimeMillis());
        assertFalse(has(1204));
    }

    @Test
    public void j23Feed() throws Exception {
        Activity feed = feed();
        broadcast();
        View archive = feed.findViewById(R.id.archive_btn_container);
        assertEquals("Показать предыдущие виджеты", App.text(archive));
        App.until("the widgets of second 9", () -> has(1203));
        // Scrolled down, a newer widget brings the go-to-top button, which goes back to the top.
        scroll(feed, 6);
        View toTop = feed.findViewById(R.id.go_to_top);
        App.until("the widgets of second 10", () -> has(1213));
        App.idleFor(300);
        assertEquals(View.VISIBLE, toTop.getVisibility());
        App.screen(feed, "j23-1-go-to-top");
        toTop.performClick();
        App.idleFor(300);
        assertEquals(0, ((ListView) feed.findViewById(R.id.listView)).getFirstVisiblePosition());
        assertEquals(View.GONE, toTop.getVisibility());

        App.until("the overlay", () -> ((ViewGroup) feed.findViewById(R.id.overlay_container)).getChildCount() > 0);
        assertEquals(1222, ((WidgetView) ((ViewGroup) feed.findViewById(R.id.overlay_container)).getChildAt(0))
                .getWidgetInfo().getId());
        App.until("the child and the delete", () -> has(1204) && !has(1225));
        click(archive, "Показать предыдущие виджеты");
        // Newest first, the earlier widgets above the episode and intro cards, each once. (Achievements and
        // a prediction answered before, moved by its saved answer, may come between.)
        List<Long> order = new ArrayList<>(cards(feed));
        order.removeIf(uid -> uid == 1214 || uid > 0 && uid < 1000);
        assertEquals(Arrays.asList(1204L, 1217L, 1221L, 1220L, 1219L, 1218L, 1216L, 1215L, 1213L, 1212L, 1211L,
                1210L, 1209L, 1208L, 1207L, 1206L, 1205L, 1203L, 1224L, 1223L, 1202L, 1201L, -1L, -1L), order);
        App.screen(feed, "j23-2-feed");
    }

    @Test
    public void j24Cards() throws Exception {
        Activity feed = feed();
        broadcast();
        App.until("the widgets of second 11", () -> has(1221));
        // Expand buttons add "more"; a picture, a button or a page opens its link.
        for (long uid : new long[]{1203, 1205, 1207}) {
            click(card(feed, uid), "Подробнее");
        }
        assertTrue(App.text(card(feed, 1203)).contains("Нападающий команды.\nПришёл в команду в прошлом сезоне."));
        assertTrue(App.text(card(feed, 1205)).contains("Клюшка Егора.\nЕё подарил отец."));
        assertTrue(App.text(card(feed, 1207)).contains("Молодёжная команда.\nОснована в 1990 году."));
        tapPicture(card(feed, 1203));
        assertEquals("http://videomore.ru/heroes/egor", opened(feed).getDataString());
        tapPicture(card(feed, 1209));
        assertEquals("http://videomore.ru/frames/1", opened(feed).getDataString());
        tapPicture(card(feed, 1212));
        assertEquals("http://videomore.ru/promo/12", opened(feed).getDataString());
        card(feed, 1210).findViewById(R.id.moreInfoBtn).performClick();
        assertEquals("http://vk.com/serial", opened(feed).getDataString());
        card(feed, 1211).findViewById(R.id.buyBtn).performClick();
        assertEquals("http://videomore.ru/music/12", opened(feed).getDataString());
        card(feed, 1208).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(feed.getFragmentManager().findFragmentByTag("PopupImage"));

        // A text with "share": false has no share button; another's opens sharing with its text.
        WidgetView quote = card(feed, 1206);
        assertEquals(View.VISIBLE, quote.findViewById(R.id.title).getVisibility());
        assertEquals(View.INVISIBLE, quote.findViewById(R.id.share_btn).getVisibility());
        card(feed, 1224).findViewById(R.id.share_btn).performClick();
        Intent share = opened(feed);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Трибуны\nБолельщики заполняют стадион.", share.getStringExtra(ShareActivity.TEXT));
        assertEquals(1224, share.getLongExtra(ShareActivity.WIDGET_UID, 0));

        // Answers, votes and results, a frame caught too early, the video widget's player.
        WidgetView quiz = card(feed, 1213);
        click(quiz, "Егор");
        assertTrue(App.text(quiz).contains("Правильно!"));
        WidgetView vote = card(feed, 1215);
        click(vote, "Да");
        App.until("the vote's results", () -> App.text(card(feed, 1215)).contains("Да | 65%"));
        assertTrue(App.text(card(feed, 1215)).contains("Нет | 35%"));
        App.until("the other vote's time out, with no votes", () -> App.text(card(feed, 1216)).contains("Гол | 0%"));
        WidgetView frame = card(feed, 1218);
        frame.findViewById(R.id.photo_btn).performClick();
        assertTrue(App.text(frame).contains("Не успели"));
        card(feed, 1219).findViewById(R.id.play_btn).performClick();
        assertEquals("2001", opened(feed).getStringExtra(VideoPlayer.TRACK_ID));
        App.until("the marks and the vote sent", () -> App.count("w_id=1213") > 0 && App.count("catch_frame=false") > 0);
        assertTrue(App.received().matches("(?s).*GET demon.videomore.ru/vote\\?[^\n]*vote=%D0%94%D0%B0&w_id=1215.*"));
        App.screen(feed, "j24-cards");
    }

    /**
     * A card's view taken again for the next widget of its type, as the feed's list reuses it: the pictures follow
     * the widget (several, none, one, none, one); "more" expands a card with no description.
     */
    @Test
    public void j24CardReused() throws Exception {
        ListView list = (ListView) feed().findViewById(R.id.listView);
        String image = "{'image': {'androphone': 'http://videomore.ru/images/ss/team.png'}}";
        String[] images = {"[" + image + "," + image + "]", "[]", "[" + image + "]", "[]", "[" + image + "]"};
        String[] types = {"advertising", "image", "image_popup", "promo", "whats_is", "who_is", "quiz", "vote",
                "prediction"};
        for (int t = 0; t < types.length; t++) {
            String type = types[t];
            ArrayList<BaseWidget> widgets = new ArrayList<>();
            View card = null;
            for (String imgs : images) {
                widgets.add(0, WidgetFactory.parseWidget(new JSONObject("{'uid': " + (-10 - t) + ", 'type': '" + type
                        + "', 'content': {'more': 'Её подарил отец.', 'images_urls': " + imgs + "}}")));
                card = new TranslationAdapter(widgets, WidgetStateStorage.INSTANCE).getView(0, card, list);
                ViewGroup photos = card.findViewById(R.id.photoContainer);
                assertEquals(type + " " + imgs, !imgs.equals("[]"), photos.getVisibility() == View.VISIBLE
                        && photos.getChildAt(0).getVisibility() == View.VISIBLE);
            }
            if (card.findViewById(R.id.lessMoreBtn) != null) {
                card.findViewById(R.id.lessMoreBtn).performClick();
                assertEquals("\nЕё подарил отец.", ((TextView) card.findViewById(R.id.description)).getText().toString());
            }
        }
    }

    /** A prediction answered on a card that stays in the feed shows its result when the result is due. */
    @Test
    public void j24PredictionResultOnItsCard() throws Exception {
        MainActivity feed = feed();
        App.until("episode 11 on air", () -> onAir("Серия 11, сезон 1"));
        TranslationManager.INSTANCE.stop();
        BaseWidget prediction = WidgetFactory.parseWidget(new JSONObject("{'uid': 9101, 'type': 'prediction', "
                + "'score': 20, 'content': {'description': 'Кто победит?', 'time': 3, 'result_time': 5, "
                + "'variant': {'Медведи': '1', 'Волки': '0'}}}"));
        prediction.setRecognized(0);
        ((SecondScreenFragment) feed.mContent).onTranslationUpdate(new BaseWidget[]{prediction});
        WidgetView card = card(feed, 9101);
        click(card, "Медведи");
        assertTrue(App.text(card).contains("До результатов"));
        App.until("the result on the card", () -> App.text(card).contains("Прогноз сбылся!"));
    }

    @Test
    public void j25Achievements() throws Exception {
        Activity feed = feed();
        broadcast();
        App.until("the catch-the-frame widget", () -> has(1217));
        WidgetView frame = card(feed, 1217);
        frame.findViewById(R.id.photo_btn).performClick();
        assertTrue(App.text(frame).contains("Кадр пойман!"));
        long achievements = cards(feed).stream().filter(uid -> uid > 0 && uid < 1000).count();
        App.until("the catch mark sent", () -> App.count("catch_frame=true") > 0);
        App.until("an achievement on top", () -> top(feed) < 1000
                && cards(feed).stream().filter(uid -> uid > 0 && uid < 1000).count() > achievements);
        App.screen(feed, "j25-achievement");
    }

    @Test
    public void j26NewWidgetsPrompt() throws Exception {
        MainMenuActivity first = menu();
        broadcast();
        App.until("the prompt", () -> first.getFragmentManager().findFragmentByTag("Receive_widgets_dialog") != null);
        // Closed with its prompt up, the menu leaves no prompt behind: the next menu prompts again.
        controllers.remove(0).pause().stop().destroy();
        MainMenuActivity menu = menu();
        App.until("the prompt", () -> menu.getFragmentManager().findFragmentByTag("Receive_widgets_dialog") != null);
        android.app.DialogFragment prompt = (android.app.DialogFragment) menu.getFragmentManager()
                .findFragmentByTag("Receive_widgets_dialog");
        prompt.getView().findViewById(R.id.ok_btn).performClick();
        Intent next = opened(menu);
        controllers.remove(0).pause().stop();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ru.vellanix.apps.secondScreen.SecondScreenFragment", next.getStringExtra("clazz"));
        assertFalse(next.getBooleanExtra("add_prev_to_back_stack_flag", true));
        App.screen(open(MainActivity.class, next), "j26-feed-from-prompt");
    }

    /** Opens the widget player from the card's play button; the quality its speed test picked. */
    static String play(Activity feed, long uid) throws Exception {
        card(feed, uid).findViewById(R.id.play_btn).performClick();
        VideoView video = open(VideoPlayer.class, opened(feed)).findViewById(R.id.videoView);
        App.until("the stream of " + uid, () -> shadowOf(video).getVideoURIString() != null);
        return shadowOf(video).getVideoURIString();
    }

    @Test
    public void j27WidgetPlayer() throws Exception {
        Activity feed = feed();
        broadcast();
        App.until("the video widgets", () -> has(1221));
        // The clip's stream is slow: the speed test picks the lowest quality.
        assertEquals("http://videomore.ru/media/clip/2001?quality=q4", play(feed, 1219));
        VideoPlayer player = (VideoPlayer) controllers.get(controllers.size() - 1).get();
        VideoView video = player.findViewById(R.id.videoView);
        shadowOf(video).setDuration(60000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        player.findViewById(R.id.play_button).performClick();
        assertFalse(video.isPlaying());
        SeekBar seek = player.findViewById(R.id.seekbar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        assertEquals(30000, video.getCurrentPosition());
        player.findViewById(R.id.fullscreen_btn).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.control_panel).getVisibility());
        App.screen(player, "j27-1-fullscreen");
        player.onBackPressed();
        assertEquals(View.VISIBLE, player.findViewById(R.id.control_panel).getVisibility());
        player.findViewById(R.id.share_btn).performClick();
        Intent share = opened(player);
        assertEquals("Как снимали серию 12", share.getStringExtra(ShareActivity.TEXT));
        assertEquals(1219, share.getLongExtra(ShareActivity.WIDGET_UID, 0));
        player.findViewById(R.id.close_btn).performClick();
        assertTrue(player.isFinishing());

        // The ad clip's stream is fast: the speed test picks the best quality; its ad link opens. Played again,
        // it still finds its stream.
        assertEquals("http://videomore.ru/media/episode.mp4?track=1010&quality=q3", play(feed, 1221));
        VideoPlayer ad = (VideoPlayer) controllers.get(controllers.size() - 1).get();
        App.screen(ad, "j27-2-ad");
        ad.findViewById(R.id.adv_button).performClick();
        assertEquals("http://raltevio.ru/click/1221", opened(ad).getDataString());
        assertEquals("http://videomore.ru/media/episode.mp4?track=1010&quality=q3", play(feed, 1221));
        // Its q5 link unresolved, no speed can be measured: the lowest quality.
        App.get("http://stand-in.local/fail?at=videomore.ru/video/1010/q5&times=1");
        assertEquals("http://videomore.ru/media/episode.mp4?track=1010&quality=q4", play(feed, 1221));
    }

    @Test
    public void j28Connectivity() throws Exception {
        MainActivity feed = feed();
        long configs = App.count("start_widget.json");
        App.network(true, false);
        feed.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        App.idleFor(300);
        assertNotNull(feed.getSupportFragmentManager().findFragmentByTag("dialog"));
        App.screen(feed, "j28-offline");
        App.network(true, true);
        feed.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        App.until("the config refreshed", () -> App.count("start_widget.json") > configs);
    }
}
