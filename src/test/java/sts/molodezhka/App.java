package sts.molodezhka;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import sts.molodezhka.fragments.MainActivity;

/**
 * Test helpers: the stand-in servers, the main looper, the device's network, screens as PNG and text.
 */
public final class App {

    private App() {
    }

    /** Requests the servers had received when the test began. */
    private static int before;

    /**
     * Starts the stand-in servers (stubs/server) once per JVM, in their own process, and marks the
     * start of this test's requests. Each Robolectric sandbox loads this class anew, so a JVM-wide
     * property says whether they run.
     */
    public static synchronized void servers() throws Exception {
        if (System.getProperty("standin.running") == null) startServers();
        before = get("http://stand-in.local/requests").split("\n").length;
    }

    private static void startServers() throws Exception {
        get("http://stand-in.local/quit");
        while (!get("http://stand-in.local/requests").isEmpty()) Thread.sleep(50);
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("standin.classpath"), "standin.StandInServer", "stubs")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (!"stand-in servers up".equals(line)) throw new IllegalStateException("stand-in servers: " + line);
        System.setProperty("standin.running", "true");
        final Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        new Thread(() -> out.lines().forEach(System.out::println)).start();
        // Robolectric's native graphics look up their JNI classes when a file descriptor is first decoded. Done
        // first by AQuery, on its own thread, for a cached image, that lookup fails and aborts the JVM (seen
        // here); a decode on the test's thread, once per JVM, does it first.
        File png = File.createTempFile("standin", ".png");
        try (FileOutputStream pngOut = new FileOutputStream(png)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, pngOut);
        }
        try (FileInputStream in = new FileInputStream(png)) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        png.delete();
    }

    /** The launcher's start as Android runs it: its activity (the splash), run until it hands on. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> splash = start(launch);
        until("the splash to hand on", () -> splash.get().isFinishing());
        return splash;
    }

    /** The activity an intent names, built and set up as Android starts it. */
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        assertNotNull("an activity was started", intent);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    /** The activity the given one started last. */
    public static ActivityController<? extends Activity> follow(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** MainActivity as the menus and pushes open it: the screen's class in "clazz", then extras in pairs. */
    public static MainActivity main(Class<?> screen, String... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("clazz", screen.getCanonicalName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return (MainActivity) start(intent).get();
    }

    /** The screen's own handler of its request's answer, as Volley calls it. */
    @SuppressWarnings("unchecked")
    public static com.android.volley.Response.Listener<String> answer(Object screen) throws Exception {
        java.lang.reflect.Method m = screen.getClass().getDeclaredMethod("reqSuccessListener");
        m.setAccessible(true);
        return (com.android.volley.Response.Listener<String>) m.invoke(screen);
    }

    /** The requests the stand-in servers received whose "host/path?query" starts with the prefix. */
    public static List<String> hits(String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : received().split("\n")) {
            if (line.substring(line.indexOf(' ') + 1).startsWith(prefix)) found.add(line);
        }
        return found;
    }

    /** How often the text stands in the requests the stand-in servers received. */
    public static int count(String text) {
        return received().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** The requests the stand-in servers received in this test, one a line: "METHOD host/path?query body". */
    public static String received() {
        String[] all = get("http://stand-in.local/requests").split("\n");
        return String.join("\n", Arrays.copyOfRange(all, Math.min(before, all.length), all.length));
    }

    /** GET of a URL, the body back, or "" when it can't be reached. */
    public static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000);
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs the main looper, its clock going with the real one, and lets the app's threads work until
     * the condition holds; then lets them show what came.
     */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                idleFor(100);
                return;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for work that posts itself later. */
    public static void idleFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The device's media player: prepares the video the view was given and tells the view. */
    public static MediaPlayer prepare(VideoView view, int durationMs) throws Exception {
        String uri = shadowOf(view).getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(uri);
        mp.prepare();
        shadowOf(view).getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    /** Gives the device a Wi-Fi connection, or takes its network away. */
    public static void network(boolean wifi, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setNetworkInfo(info.getType(), info);
    }

    /** Saves the activity's window as target/screens/name.png and prints its visible text. */
    public static String screen(Activity activity, String name) throws Exception {
        return screen(activity.getWindow().getDecorView(), name);
    }

    /** Saves a window's view (an activity's or a dialog's) as target/screens/name.png and prints its visible text. */
    public static String screen(View root, String name) throws Exception {
        letGo(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String text = text(root);
        System.out.println("== " + name + ": " + text);
        return text;
    }

    /** The visible view under root that shows exactly this text, or null. */
    public static View find(View root, String text) {
        return find(root, TextView.class, text);
    }

    /** The first visible view of the class under root (showing this text, when given), or null. */
    public static <T extends View> T find(View root, Class<T> cls, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (cls.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) return cls.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), cls, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The text of the visible TextViews (buttons included) under a view, " | " between them. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    /** A replaced screen's fade-out ends on a drawn frame, which Robolectric never draws: let its views go. */
    private static void letGo(View view) {
        if (!(view instanceof ViewGroup)) return;
        ((ViewGroup) view).clearDisappearingChildren();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) letGo(((ViewGroup) view).getChildAt(i));
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }
}
