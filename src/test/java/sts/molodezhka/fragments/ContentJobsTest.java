/*
 * Reaches the content screens and players the way a user does, then checks their text, paging,
 * detail screens, player Intents, and the requests the servers received. Most tests start from
 * menu(), which waits for the latest episode before returning. The others build MainActivity on
 * one fragment through App.main or a push Intent. The helpers tap, screen, list and tapRow act on
 * whatever activity they are given. roll takes the next started Intent, so calling it uses that
 * Intent up and the order of calls matters. The setup before each test creates the Volley instance
 * that signed URLs need.
 */
package sts.molodezhka.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.App;
import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.fragments.advertising.VideoAdvPlayerActivity;
import sts.molodezhka.fragments.heroes.HeroesFragment;
import sts.molodezhka.fragments.materials.MaterialsFragment;
import sts.molodezhka.fragments.news.NewsFragment;

/** J8–J17: the content screens and players, reached as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentJobsTest {

    @Before
    public void servers() throws Exception {
        // Runs before each test.
        App.servers();
        App.network(true, true);
        // What the splash does first, before any screen builds a signed URL.
        MolodezhkaVolley.getInstance(MolodezhkaApplication.context);
    }

    /** The phone's main menu, once its latest episode (and with it the ad rolls) has loaded. */
    static MainMenuActivity menu() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        App.until("the latest episode", () -> App.text(menu.getWindow().getDecorView()).contains("Серия 12"));
        return menu;
    }

    /** Taps the clickable view around the text. */
    static void tap(Activity a, String text) {
        // Finds the view that shows the text; the assertion names the text when it is missing.
        View v = App.find(a.getWindow().getDecorView(), text);
        assertNotNull("on screen: " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Waits until the screen shows the text, then saves it. */
    static String screen(Activity a, String name, String expected) throws Exception {
        App.until(expected, () -> App.find(a.getWindow().getDecorView(), expected) != null);
        // After the text appears, a short idle lets pending layout and loads finish before the
        // capture. The returned string is what the tests search for screen text.
        App.idleFor(500);
        return App.screen(a, name);
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listView);
    }

    static void tapRow(Activity a, int position) {
        ListView lv = list(a);
        // getChildAt counts only visible rows, so the first visible position is subtracted: with
        // row 8 at the top, position 11 is child 3.
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, 0);
    }

    @Test
    public void j08AllEpisodesPageOnScrollAndOpenOrPlay() throws Exception {
        MainMenuActivity menu = menu();
        tap(menu, "Все серии");
        MainActivity main = (MainActivity) App.follow(menu).get();
        screen(main, "j08-1-all-episodes", "Серия 10");
        // The first page holds 10 episodes.
        assertEquals(10, list(main).getCount());
        list(main).setSelection(9);
        // Scrolling to the last row loads page 2, which brings the total to 12.
        App.until("page 2", () -> list(main).getCount() == 12);
        list(main).setSelection(11);
        App.until("the page past the end", () -> App.count("page=3&per_page=10") == 1);
        App.idleFor(1000);
        list(main).setSelection(0);
        list(main).setSelection(11);
        App.idleFor(1000);
        // Page 3 answers 404: it is requested once, scrolling again asks for no page 4, and the
        // list keeps 12 rows with no error dialog.
        assertEquals("paging stopped at the 404", 0, App.count("page=4&per_page=10"));
        assertEquals(12, list(main).getCount());
        assertEquals("no dialog at the end", null, main.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(screen(main, "j08-2-end", "Серия 1").contains("Серия 1"));

        // The last row is episode 1, whose preview starts the normal player.
        list(main).getChildAt(list(main).getChildCount() - 1).findViewById(R.id.imagePreview).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoNormalPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://videomore.ru/video/1001/q5", play.getStringExtra(VideoNormalPlayerActivity.URL));
        assertEquals("1001", play.getStringExtra(VideoNormalPlayerActivity.ID));
        // Episodes 1 and 2 (page 2) have no ads: the pre-roll's player gets no URL and closes, and the episode plays.
        Activity player = App.start(play).get();
        // The player first starts its pre-roll player, which gets no roll URL.
        Activity preRoll = App.follow(player).get();
        assertNull(preRoll.getIntent().getStringExtra(VideoAdvPlayerActivity.ADV_ROLL_URL));
        App.until("the pre-roll's player to close", preRoll::isFinishing);
        android.widget.VideoView video = (android.widget.VideoView) player.findViewById(R.id.videoView);
        App.until("the episode", () -> shadowOf(video).getVideoURIString() != null);
        // The episode plays from the redirect target with its track and quality.
        assertEquals("http://videomore.ru/media/episode.mp4?track=1001&quality=q5", shadowOf(video).getVideoURIString());

        // Tapping row 11 opens episode 1's detail screen with its description.
        tapRow(main, 11);
        assertTrue(screen(main, "j08-3-episode", "Описание серии 1: команда готовится к матчу, а в раздевалке снова спор.")
                .contains("Серия 1"));
    }

    @Test
    public void j09EpisodeByIdAsAPushOpensIt() throws Exception {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("clazz", "sts.molodezhka.fragments.allvideos.OneVideoFragment").putExtra("VideoId", "1005");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        screen(main, "j09-1-episode-by-id", "Описание серии 5: команда готовится к матчу, а в раздевалке снова спор.");
        // Exactly one signed request for track 1005.
        assertEquals(1, App.count("track_ids=1005&sig="));
        main.findViewById(R.id.imagePreview).performClick();
        assertEquals("http://videomore.ru/video/1005/q5",
                shadowOf(main).getNextStartedActivity().getStringExtra(VideoNormalPlayerActivity.URL));

        // An answer with no episode in it is bad data: the dialog shows.
        App.answer(main.mContent).onResponse("[]");
        App.idleFor(200);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void j10PlaybackWithRollsAndStatistics() throws Exception {
        MainMenuActivity menu = menu();
        menu.findViewById(R.id.imagePreviewVideoMenu).performClick();
        // Tapping the latest episode opens the normal player, which starts its pre-roll at once.
        VideoNormalPlayerActivity player = (VideoNormalPlayerActivity) App.follow(menu).get();
        assertEquals("http://raltevio.ru/roll/pre?track=1012", roll(player));
        CustomVideoView video = (CustomVideoView) player.findViewById(R.id.videoView);
        App.until("the redirect", () -> shadowOf(video).getVideoURIString() != null);
        assertEquals("http://videomore.ru/media/episode.mp4?track=1012&quality=q5", shadowOf(video).getVideoURIString());

        // Prepares a 600000 ms episode; playback is what sends the statistics request.
        App.prepare(video, 600000);
        App.until("statistics", () -> App.count("statistics.json") == 1);
        assertTrue(App.received().contains("&h=videomore.ru&m=0&p=1&r=YOUR_VIDEOMORE_APP_ID&s="));
        assertTrue(App.received().contains("&t=1012&sig="));
        App.screen(player, "j10-playing");

        video.pause();
        assertEquals("http://raltevio.ru/roll/pause?track=1012", roll(player));
        // 300001 is one past half the 600000 ms length; the seek causes a mid roll.
        video.seekTo(300001);
        App.until("the middle roll", () -> shadowOf(player).peekNextStartedActivity() != null);
        assertEquals("http://raltevio.ru/roll/mid?track=1012", roll(player));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Completion starts the post-roll and finishes the player.
        assertEquals("http://raltevio.ru/roll/post?track=1012", roll(player));
        assertTrue(player.isFinishing());
    }

    static String roll(Activity player) {
        // Takes and removes the next started Intent, so each call checks a new one.
        Intent roll = shadowOf(player).getNextStartedActivity();
        assertEquals(VideoAdvPlayerActivity.class.getName(), roll.getComponent().getClassName());
        return roll.getStringExtra(VideoAdvPlayerActivity.ADV_ROLL_URL);
    }

    @Test
    @Config(qualifiers = "large-land")
    public void j11NewsNewestFirstAndOneItem() throws Exception {
        MainActivity main = App.main(NewsFragment.class);
        String text = screen(main, "j11-1-news", "Сериал продлён");
        // The list order is newest first, as the regex requires.
        assertTrue(text, text.matches(".*Актёры ответили.*Съёмки второго сезона.*Сериал продлён.*"));
        tapRow(main, 1);
        text = screen(main, "j11-2-one-news", "5 марта 2014 г.");
        assertTrue(text, text.contains("Съёмки второго сезона начались | Съёмочная группа вернулась на каток"));

        // The screen left before its answer comes: the answer has no screen to fill.
        Object one = main.mContent;
        main.onBackPressed();
        App.idleFor(300);
        App.answer(one).onResponse(App.get(sts.molodezhka.api.Api.News()));
        assertTrue(screen(main, "j11-3-back", "Сериал продлён").contains("Актёры ответили"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void j12HeroesAndOneHeroWithPager() throws Exception {
        MainActivity main = App.main(HeroesFragment.class);
        screen(main, "j12-1-heroes", "Врач команды.");
        tapRow(main, 0);
        screen(main, "j12-2-hero", "В роли: Иван Петров");
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Each page fills the pager's full width.
        assertEquals("pages as wide as the pager", main.findViewById(R.id.image_pager).getWidth(), pager.getWidth());
        pager.setCurrentItem(2);
        App.idleFor(500);
        App.screen(main, "j12-3-hero-page-3");
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void j13PhotoAlbumsAndViewer() throws Exception {
        MainActivity main = App.main(MaterialsFragment.class);
        screen(main, "j13-1-albums", "Премьера");
        tapRow(main, 0);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList("http://videomore.ru/images/photo1.png", "http://videomore.ru/images/photo2.png",
                "http://videomore.ru/images/thumb1.png"), viewer.getStringArrayListExtra("images_urls"));
        Activity images = App.start(viewer).get();
        assertEquals("На съёмочной площадке", images.getTitle());
        // The viewer's pager is the first child of its content view.
        ViewPager pager = (ViewPager) ((ViewGroup) images.findViewById(android.R.id.content)).getChildAt(0);
        pager.setCurrentItem(1);
        // Moving to page 1 is what requests the second photo.
        App.until("the second photo", () -> App.count("images/photo2.png") > 0);
        App.idleFor(500);
        App.screen(images, "j13-2-viewer");
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void j14About() throws Exception {
        MainMenuActivity menu = menu();
        tap(menu, "О сериале");
        MainActivity main = (MainActivity) App.follow(menu).get();
        String text = screen(main, "j14-about", "Сериал");
        assertTrue(text, text.contains("Сериал о молодёжной хоккейной команде"));
    }

    @Test
    public void j15DetailsReachHeroesPhotosAndNews() throws Exception {
        MainMenuActivity menu = menu();
        // The details screen links to heroes, photos and news; each Back returns to it.
        tap(menu, "Подробнее");
        MainActivity main = (MainActivity) App.follow(menu).get();
        screen(main, "j15-1-details", "Новости");
        tap(main, "Герои");
        screen(main, "j15-2-heroes", "Егор Щукин");
        main.onBackPressed();
        screen(main, "j15-3-back", "Фото");
        tap(main, "Фото");
        screen(main, "j15-4-photos", "Премьера");
        main.onBackPressed();
        screen(main, "j15-5-back", "Новости");
        tap(main, "Новости");
        screen(main, "j15-6-news", "Сериал продлён");
        // Back pops the inner screens, not the activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void j16SpecialPageDrawnNatively() throws Exception {
        MainActivity main = App.main(SpecFragment.class);
        String text = screen(main, "j16-special-page", "Подробнее на сайте.");
        assertTrue(text, text.contains("Спецпроект | Голосуйте за лучший матч сезона. | Как участвовать | 1. | Смотрите серии"
                + " | 2. | Отвечайте на вопросы | • | Призы | • | Встречи с актёрами | Правила | Подробнее на сайте."));
        // The promo pixel is requested once when the page shows.
        App.until("the promo pixel", () -> App.count("mobilecms.example/pixel/spec") == 1);
        // The tag image opens the promo URL.
        main.findViewById(R.id.tagImg).performClick();
        assertEquals(Uri.parse("http://videomore.ru/promo/spec"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void j17AdPlayerPlaysPreRollEpisodePostRoll() throws Exception {
        MainMenuActivity menu = menu();
        menu.findViewById(R.id.imagePreviewVideoMenu).performClick();
        // The menu's Intent is sent to VideoPlayerActivity with its extras kept.
        Intent intent = shadowOf(menu).getNextStartedActivity().setClass(menu, VideoPlayerActivity.class);
        Activity player = App.start(intent).get();
        CustomVideoView video = (CustomVideoView) player.findViewById(R.id.videoView);
        StringBuilder played = new StringBuilder();
        // The device plays each video the player is given to its end.
        App.until("the player to finish", () -> {
            String uri = shadowOf(video).getVideoURIString();
            if (uri != null && !played.toString().endsWith(uri + "\n")) {
                played.append(uri).append("\n");
                MediaPlayer mp = App.prepare(video, 30000);
                shadowOf(video).getOnCompletionListener().onCompletion(mp);
            }
            return player.isFinishing();
        });
        String got = App.received();
        // Requests arrive in this order: pre-roll, then episode, then post-roll.
        assertTrue(got, got.indexOf("raltevio.ru/roll/pre?track=1012") < got.indexOf("videomore.ru/video/1012/q5")
                && got.indexOf("videomore.ru/video/1012/q5") < got.indexOf("raltevio.ru/roll/post?track=1012"));
        assertTrue(played.toString(), played.toString().contains("http://videomore.ru/media/episode.mp4?track=1012&quality=q5\n"));
    }

    /**
     * The ad player left and resumed in the pre-roll, then in the episode: both go on, the episode where it was.
     * A tap on the pre-roll before it is prepared opens its link.
     */
    @Test
    public void j17AdAndEpisodeGoOnWhenThePlayerResumes() throws Exception {
        MainMenuActivity menu = menu();
        menu.findViewById(R.id.imagePreviewVideoMenu).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity().setClass(menu, VideoPlayerActivity.class);
        org.robolectric.android.controller.ActivityController<? extends Activity> player = App.start(intent);
        CustomVideoView video = (CustomVideoView) player.get().findViewById(R.id.videoView);
        String episode = "http://videomore.ru/media/episode.mp4?track=1012&quality=q5";
        App.until("the pre-roll", video::isPlaying);
        // A full pause, stop, restart and resume during the pre-roll; playback must start again.
        player.pause().stop().restart().resume();
        App.until("the pre-roll again", video::isPlaying);
        // Only an ACTION_UP, sent before the pre-roll is prepared, is enough to open its link.
        video.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(Intent.ACTION_VIEW, shadowOf(player.get()).getNextStartedActivity().getAction());
        App.until("the episode", () -> episode.equals(shadowOf(video).getVideoURIString()));
        App.prepare(video, 600000);
        // Seeks to 5000 ms so the resume check has a position to keep.
        video.seekTo(5000);
        player.pause().stop().restart().resume();
        App.until("the episode to go on", video::isPlaying);
        // After the second resume the episode goes on from 5000 ms.
        assertEquals(5000, video.getCurrentPosition());
    }
}
