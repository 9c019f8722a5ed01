/*
 * Tests the app's shell jobs under Robolectric: the main menu activity and its sections,
 * MainActivity's sliding menu and home button, the server theme, brand banners with their pixels,
 * the crash handler and sharing. Before each test the servers run and the device has a connected
 * Wi-Fi network. The helpers main, tap and row are also used by ShellRulesTest. Most checks read
 * the resulting fragment in R.id.content_frame, the visible text, or the requests the servers
 * received.
 */
package sts.molodezhka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.vellanix.apps.secondScreen.NewAboutFragment;
import ru.vellanix.apps.secondScreen.ProfileFragment;
import ru.vellanix.apps.secondScreen.SecondScreenFragment;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.fragments.SpecFragment;
import sts.molodezhka.fragments.about.AboutFragment;
import sts.molodezhka.fragments.allvideos.AllVideosFragment;
import sts.molodezhka.fragments.heroes.HeroesFragment;
import sts.molodezhka.util.GlobalHandler;

/** J2–J7: the phone main menu, MainActivity's sliding menu, the theme, branding, crash report, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellJobsTest {

    @Before
    public void servers() throws Exception {
        App.servers();
        // Wi-Fi is needed for server theme images to be downloaded; ShellRulesTest shows that
        // without it the bundled art is used.
        App.network(true, true);
    }

    /** MainActivity as the menus open it, given a moment to load. */
    static MainActivity main(Class<?> screen) throws Exception {
        MainActivity main = App.main(screen);
        // Gives fragment transactions and posted work 300 ms of main-looper time.
        App.idleFor(300);
        return main;
    }

    /** A tap as the menu rows read it: touch down, then up. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (1, 1) at the same instant, for rows that react to touch; performClick
        // then calls the click listener at once.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        v.performClick();
    }

    /** The menu row (sliding_menu_line) whose text is the given one. */
    static View row(View root, String text) {
        // If no visible view shows the text, find returns null and this throws a
        // NullPointerException, failing the test.
        return (View) App.find(root, text).getParent();
    }

    @Test
    public void mainMenuOpensEachSectionInMainActivity() throws Exception {
        Activity menu = StartTest.start("j2");
        // titles and screens are parallel: the row titled titles[i] must open screens[i] in
        // MainActivity.
        String[] titles = {"Второй экран", "Все серии", "О сериале", "Подробнее", "Профиль", "Спецпроект"};
        Class<?>[] screens = {SecondScreenFragment.class, AllVideosFragment.class, AboutFragment.class,
                NewAboutFragment.class, ProfileFragment.class, SpecFragment.class};
        for (int i = 0; i < titles.length; i++) {
            row(menu.getWindow().getDecorView(), titles[i]).performClick();
            // The menu stays open, and each click starts a new MainActivity, which follow builds
            // from the menu's last started intent.
            MainActivity main = (MainActivity) App.follow(menu).get();
            App.idleFor(200);
            assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
    }

    @Test
    public void mainMenuShowsTheSpecialPageOnlyWhenItIsOn() throws Exception {
        // A static flag read when the menu builds its rows, so it must be set before the activity
        // is built.
        MolodezhkaApplication.showSpecPage = false;
        Activity menu = Robolectric.buildActivity(sts.molodezhka.fragments.MainMenuActivity.class).setup().get();
        assertTrue(App.text(menu.getWindow().getDecorView()).contains("Профиль"));
        assertFalse(App.text(menu.getWindow().getDecorView()).contains("Спецпроект"));
    }

    @Test
    public void networkErrorShowsTheDialogAndReloadAsksAgain() throws Exception {
        // Tells the servers to fail the next tracks.json request once: the menu's first load
        // fails, and the reload succeeds.
        App.get("http://stand-in.local/fail?at=videomore.ru/api/tracks.json&times=1");
        Activity menu = Robolectric.buildActivity(sts.molodezhka.fragments.MainMenuActivity.class).setup().get();
        App.until("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(App.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Нет соединения"));
        App.screen(menu, "j2-error");
        ShadowDialog.getLatestDialog().dismiss();

        menu.findViewById(R.id.updateButton).performClick();
        // The reload is done when the latest episode's title reaches the video view.
        App.until("the latest episode", () -> App.text(menu.findViewById(R.id.video)).contains("Серия 12"));
    }

    /** An answer whose episode list is empty is bad data: the menu shows the bad-JSON dialog. */
    @Test
    public void emptyEpisodeListShowsTheBadJsonDialog() throws Exception {
        Activity menu = Robolectric.buildActivity(sts.molodezhka.fragments.MainMenuActivity.class).setup().get();
        // Calls the menu's reqSuccessListener directly with an empty array, with no request made.
        App.answer(menu).onResponse("[]");
        assertTrue(App.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Ошибка данных"));
    }

    @Test
    public void slidingMenuOpensClosesAndSwitchesSections() throws Exception {
        MainActivity main = main(AllVideosFragment.class);
        View menu = main.findViewById(R.id.menu_frame);
        assertFalse(menu.isShown());

        // A home item (android.R.id.home) opens the sliding menu.
        main.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(main, 0, android.R.id.home, 0, 0, ""));
        assertTrue(menu.isShown());
        App.screen(main, "j3-menu-open");

        tap(row(menu, "О сериале"));
        App.idleFor(300);
        // Choosing a section closes the menu and replaces the fragment.
        assertFalse(menu.isShown());
        assertEquals(AboutFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());

        // One screen on the stack: back leaves MainActivity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeGoesBackFromADeeperScreen() throws Exception {
        MainActivity main = main(NewAboutFragment.class);
        row(main.findViewById(R.id.content_frame), "Герои").performClick();
        App.idleFor(300);
        assertEquals(HeroesFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());

        // From a deeper screen, home goes back to the previous fragment instead of opening the
        // menu, as the next two assertions show.
        main.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(main, 0, android.R.id.home, 0, 0, ""));
        App.idleFor(300);
        assertEquals(NewAboutFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        assertFalse(main.findViewById(R.id.menu_frame).isShown());
    }

    @Test
    public void serverThemeIsStoredAndShown() throws Exception {
        Activity menu = StartTest.start("j4");
        // This colour comes from the j4 theme and is kept by the static image loader.
        assertEquals(0xffbf360c, MolodezhkaApplication.imgLoader.getColorIntByKey("ListColorNameText"));
        ImageView divider = (ImageView) menu.findViewById(R.id.divider);
        assertTrue(divider.getDrawable() instanceof BitmapDrawable);
        // The divider shows the downloaded bitmap, 320 px wide, not a bundled drawable.
        assertEquals(320, ((BitmapDrawable) divider.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void brandBannersShowOpenTheirLinksAndSendPixels() throws Exception {
        MainActivity main = main(AllVideosFragment.class);
        ImageView top = (ImageView) main.findViewById(R.id.promo_block_top);
        // The top banner must be shown with an image, and the bottom banner's pixel must already
        // have been requested.
        App.until("the brand banners", () -> top.getVisibility() == View.VISIBLE && top.getDrawable() != null
                && App.received().contains("mobilecms.example/pixel/brand-bottom"));
        App.screen(main, "j5-brand");
        top.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://videomore.ru/promo/top", open.getDataString());
        // The top banner's pixel is requested when it is clicked.
        assertTrue(App.received().contains("mobilecms.example/pixel/brand-top"));
    }

    @Test
    public void uncaughtExceptionReportReachesTheServer() throws Exception {
        // The device's own handler, which the app's chains to, ends the process: the report must be out by then.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array lets the lambda record its result.
        boolean[] sentBeforeTheEnd = {false};
        // Installed first, so GlobalHandler, built next, finds this handler and chains to it; it
        // notes whether the report POST had already arrived.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> sentBeforeTheEnd[0] = App.received().contains("POST mobilecms.example/LogDevices/SaveLog"));
        Thread.setDefaultUncaughtExceptionHandler(new GlobalHandler(RuntimeEnvironment.getApplication()));
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash-report-check");
        });
        try {
            crash.start();
            crash.join();
        } finally {
            // Puts back the JVM's handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        assertTrue("the report was sent before the previous handler ran", sentBeforeTheEnd[0]);
        String received = App.received();
        // Reads from the report's path onward, so the checks below look at its query and body.
        String report = received.substring(received.indexOf("LogDevices/SaveLog"));
        assertTrue(report.contains("videoMoreId=1"));
        assertTrue(report.contains("crash-report-check"));
    }

    @Test
    public void actionBarShareOpensTheChooser() throws Exception {
        MainActivity main = main(AllVideosFragment.class);
        View share = main.getSupportActionBar().getCustomView().findViewById(R.id.buttonShare);
        share.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        // The shared text is share_text, a space, then shared_link.
        assertEquals(main.getString(R.string.share_text) + " " + main.getString(R.string.shared_link),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
