/*
 * Drives the profile screen and e-mail sign-in under Robolectric, and exposes its steps as static
 * helpers that SocialSignInTest and ShareTest also call. open builds the main menu and the
 * MainActivity it starts, and openSignIn starts Auth from the profile's auth button. typeLogin
 * fills Auth's dialog, and signedIn waits for Auth to finish and hands its result back to the
 * profile. openSignIn must run before signedIn, because it only peeks at the request that signedIn
 * later takes. Each test starts the local servers with the network on.
 */
package ru.vellanix.apps.secondScreen.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixdanix.social.TwitterDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.vellanix.apps.secondScreen.ProfileFragment;
import ru.vellanix.apps.secondScreen.Social.ShareActivity;
import ru.vellanix.apps.secondScreen.widgets.ProfileAchievement;
import sts.molodezhka.App;
import sts.molodezhka.R;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.fragments.MainMenuActivity;

/** J29 the profile, J30 sign-in by e-mail; the steps a user takes there, for the other tests too. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    @Before
    public void servers() throws Exception {
        App.servers();
        App.network(true, true);
    }

    /** The phone's main menu, the button with this text pressed: the screen it opens. */
    public static MainActivity open(String button) throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        View v = App.find(menu.getWindow().getDecorView(), TextView.class, button);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // The menu only starts an activity; building MainActivity from that intent is what shows
        // the chosen screen.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** The profile's sign-in button pressed: the sign-in screen; its dialog is the latest one. */
    static Auth openSignIn(MainActivity profile) throws Exception {
        profile.findViewById(R.id.auth_button).performClick();
        // peek leaves the request in the queue, so signedIn can take it later with
        // getNextStartedActivityForResult.
        Auth auth = Robolectric.buildActivity(Auth.class, shadowOf(profile).peekNextStartedActivityForResult().intent).setup().get();
        // The pause lets the sign-in dialog show, so that ShadowDialog's latest dialog is this
        // screen's.
        App.idleFor(300);
        return auth;
    }

    /** Waits for the sign-in screen to close, hands its result back to the profile, waits for the name. */
    static String signedIn(MainActivity profile, Auth auth) throws Exception {
        // Polls until Auth calls finish, which happens once sign-in has a result.
        App.until("the sign-in screen to close", auth::isFinishing);
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        // Robolectric does not route results between activities by itself, so Auth's result code
        // and intent are handed to the profile by hand.
        shadowOf(profile).receiveResult(request.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        TextView name = (TextView) profile.findViewById(R.id.name);
        // The name view turns visible only once the user has loaded, so its text is read after
        // that.
        App.until("the user's name", () -> name.getVisibility() == View.VISIBLE);
        return name.getText().toString();
    }

    /** The user allows the app on a sign-in service's OK/Cancel dialog, when one asks. */
    public static void allow() throws Exception {
        App.idleFor(300);
        Dialog d = ShadowDialog.getLatestDialog();
        // Clicks OK only when the latest dialog is a showing AlertDialog, so services that ask
        // nothing pass through unchanged.
        if (d instanceof AlertDialog && d.isShowing()) ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The user on Twitter's authorize page, which WebView can't show here: the page the dialog was
     * given, allowed or cancelled, sends the browser on to the app's callback; that URL goes to the
     * dialog's client.
     */
    public static void authorizeTwitter(boolean allow) throws Exception {
        App.until("the Twitter page", () -> ShadowDialog.getLatestDialog() instanceof TwitterDialog);
        WebView web = App.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null);
        // Appending cancel=1 picks the cancelled path of the page instead of the allowed one.
        String url = shadowOf(web).getLastLoadedUrl() + (allow ? "" : "&cancel=1");
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header holds the app's callback URL instead
        // of the loaded callback page.
        page.setInstanceFollowRedirects(false);
        // Handing that URL to the WebView's client does what a real WebView would do on the
        // redirect, and it ends the Twitter step.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
    }

    static void typeLogin(Auth auth, String email, String password) {
        // Auth's dialog is found by its fragment tag auth_dialog; both fields are filled before
        // the login button is pressed.
        Dialog d = ((DialogFragment) auth.getFragmentManager().findFragmentByTag("auth_dialog")).getDialog();
        ((EditText) d.findViewById(R.id.email)).setText(email);
        ((EditText) d.findViewById(R.id.password)).setText(password);
        d.findViewById(R.id.login_btn).performClick();
    }

    static List<String> achievements(MainActivity profile) {
        ListView list = (ListView) profile.findViewById(R.id.achievements_list);
        List<String> titles = new ArrayList<>();
        // Titles are kept in list order, so the tests also check the order the achievements are
        // sorted in.
        for (int i = 0; i < list.getCount(); i++) titles.add(((ProfileAchievement) list.getItemAtPosition(i)).getTitle());
        return titles;
    }

    @Test
    public void profile() throws Exception {
        MainActivity profile = open("Профиль");
        // Signed out, all four achievements are locked and listed in this order.
        App.until("the locked achievements", () -> achievements(profile).equals(
                Arrays.asList("Новичок", "Зритель", "Знаток", "Фанат")));
        App.idleFor(500);
        String text = App.screen(profile, "J29-profile-signed-out");
        // The signed-out screen begins with the prompt, the sign-in button and the achievements
        // heading, and it shows no share button yet.
        assertTrue(text.startsWith("Войдите, чтобы получать достижения и набирать очки | Войти | Достижения"));
        assertFalse(text.contains("Поделиться"));

        Auth auth = openSignIn(profile);
        typeLogin(auth, "anna@example.org", "puck501");
        // The two words of the user's name show on two lines.
        assertEquals("Анна\nСмирнова", signedIn(profile, auth));
        // Score 40 (the demon's) unlocks 10 and 30: those first, by id, then by the score still missing.
        App.until("the unlocked achievements", () -> achievements(profile).equals(
                Arrays.asList("Зритель", "Новичок", "Знаток", "Фанат")));
        App.idleFor(1000);
        text = App.screen(profile, "J29-profile-signed-in");
        assertTrue(text.contains("Вы смотрите сериал вместе со вторым экраном. | Достижение получено! | Поделиться"));
        // The next locked achievement shows the score held, 40, against the 50 it needs.
        assertTrue(text.contains("«Знаток», наберите 50 очков | 40  | из 50"));
        // The large avatar from the user's JSON is fetched from the server.
        assertTrue(App.received().contains("GET videomore.ru/images/users/501.png"));

        ListView list = (ListView) profile.findViewById(R.id.achievements_list);
        // The first row is Зритель, the first unlocked achievement, so it has a share button to
        // press.
        list.getChildAt(0).findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(profile).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share text names the achievement, and the image is that achievement's picture URL.
        assertEquals("Я получил достижение «Зритель» в приложении сериала!", share.getStringExtra(ShareActivity.TEXT));
        assertEquals("http://videomore.ru/images/thumb2.png", share.getStringExtra(ShareActivity.IMAGE_URL));

        profile.findViewById(R.id.logout_button).performClick();
        // Logout puts Новичок back first, in the signed-out order.
        App.until("the locked achievements again", () -> achievements(profile).get(0).equals("Новичок"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.auth_button).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.name).getVisibility());
        assertFalse(Auth.isAuthenticated(profile));
    }

    @Test
    public void emailSignIn() throws Exception {
        MainActivity profile = open("Профиль");
        Auth auth = openSignIn(profile);
        typeLogin(auth, "anna@example.org", "wrong");
        // A wrong password only shows a toast; the sign-in screen stays open for another try.
        App.until("the error", () -> "Ошибка авторизации".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(auth.isFinishing());

        App.screen(((DialogFragment) auth.getFragmentManager().findFragmentByTag("auth_dialog")).getDialog().getWindow()
                .getDecorView(), "J30-sign-in");
        typeLogin(auth, "anna@example.org", "puck501");
        // The session cookie is kept, and it is what user_info.json answers the user for.
        assertEquals("Анна\nСмирнова", signedIn(profile, auth));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(profile).getString("MOLODEZHKA_SeSSion_prefs_key", "").startsWith("vs"));
        App.screen(profile, "J30-profile");
    }

    /** The screen turned while the e-mail sign-in runs: the turned screen stays, with no crash. */
    @Test
    public void emailSignInTurned() throws Exception {
        // setup runs Auth to resumed with no profile behind it; recreate then turns the screen
        // after login is pressed, before the answer is handled.
        ActivityController<Auth> auth = Robolectric.buildActivity(Auth.class).setup();
        typeLogin(auth.get(), "anna@example.org", "puck501");
        auth.recreate();
        // A single sessions.json request shows that turning the screen does not send the sign-in
        // again.
        App.until("the sign-in sent", () -> App.count("sessions.json") == 1);
        App.idleFor(1000);
        // After the answer has had time to arrive, the turned Auth is still open.
        assertFalse(auth.get().isFinishing());
    }

    /** A kept session the server no longer knows: the user is signed out and told so. */
    @Test
    public void unknownSessionSignsOut() throws Exception {
        // The unknown session is written before the profile opens, so the user lookup runs with
        // it.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("MOLODEZHKA_SeSSion_prefs_key", "expired").commit();
        MainActivity profile = open("Профиль");
        App.until("the error", () -> "Ошибка авторизации".equals(ShadowToast.getTextOfLatestToast()));
        // The failed lookup leaves the user signed out, and the sign-in button shows again.
        assertFalse(Auth.isAuthenticated(profile));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.auth_button).getVisibility());

        // The same with the screen turned while the user is looked up: the turned screen does it.
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("clazz", ProfileFragment.class.getName()));
        // The first part signed the user out, so the expired session is written again.
        PreferenceManager.getDefaultSharedPreferences(profile).edit().putString("MOLODEZHKA_SeSSion_prefs_key", "expired").commit();
        // Clearing toasts makes the wait below see a new error instead of the first part's one.
        ShadowToast.reset();
        // Turning the screen right after resume makes the recreate happen during the user lookup.
        turned.create().start().resume().recreate();
        App.until("the error again", () -> "Ошибка авторизации".equals(ShadowToast.getTextOfLatestToast()));
        App.idleFor(1000);
        assertFalse(Auth.isAuthenticated(profile));
        // turned.get() is the activity created by recreate, and that new screen shows the sign-in
        // button.
        assertEquals(View.VISIBLE, turned.get().findViewById(R.id.auth_button).getVisibility());
    }
}
