/*
 * Signs in through each social service from the profile screen, reusing ProfileTest's steps, and
 * checks the name shown and the identity URL and name sent in the registration request. signIn
 * takes the service's button, a Callable for the user's part of the flow, and a screenshot name.
 * The last test checks that Twitter's AuthListener callbacks run on the main looper, both through
 * the authorize page and from a kept token.
 */
package ru.vellanix.apps.secondScreen.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import sts.molodezhka.App;
import sts.molodezhka.R;
import sts.molodezhka.fragments.MainActivity;

/** J31: sign-in with VK, Facebook or Twitter ends in the profile of that user (register_user.json). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialSignInTest {

    @Before
    public void servers() throws Exception {
        App.servers();
        App.network(true, true);
    }

    /** The profile's sign-in, this button pressed; the user's part is given; the name the profile shows. */
    static String signIn(int button, Callable user, String screen) throws Exception {
        MainActivity profile = ProfileTest.open("Профиль");
        Auth auth = ProfileTest.openSignIn(profile);
        // After openSignIn's pause, the sign-in dialog is the latest one, and this button picks
        // the service.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        user.call();
        String name = ProfileTest.signedIn(profile, auth);
        App.idleFor(500);
        App.screen(profile, screen);
        return name;
    }

    /**
     * Unlike Runnable, its call may throw, so ProfileTest.allow and authorizeTwitter fit as method
     * references.
     */
    interface Callable {
        void call() throws Exception;
    }

    @Test
    public void vk() throws Exception {
        assertEquals("Petrov\nIvan", signIn(R.id.vkontakte_auth, ProfileTest::allow, "J31-profile-vk"));
        // The registration body is form-encoded: the identity URL is percent-encoded and spaces in
        // the name become +.
        assertTrue(App.received().contains("identity_url=https%3A%2F%2Fvk.com%2Fid1&name=Petrov+Ivan&"));
    }

    @Test
    public void facebook() throws Exception {
        // Facebook asks nothing of the user here, so the user's part is empty.
        assertEquals("Ivan\nPetrov", signIn(R.id.facebook_auth, () -> { }, "J31-profile-facebook"));
        assertTrue(App.received().contains("identity_url=https%3A%2F%2Fwww.facebook.com%2F1&name=Ivan+Petrov&"));
    }

    @Test
    public void twitter() throws Exception {
        assertEquals("Ivan\nPetrov", signIn(R.id.twitter_auth, () -> ProfileTest.authorizeTwitter(true), "J31-profile-twitter"));
        assertTrue(App.received().contains("identity_url=https%3A%2F%2Ftwitter.com%2Fivan_petrov&name=Ivan+Petrov&"));
        // The token is kept where a Twitter share looks for it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .getString(org.ixdanix.social.Twitterok.class.getName() + "oauth_token", "").startsWith("7001-at"));
    }

    /** A Twitter sign-in, by its page and then by the kept token, answers on the main thread, where views are. */
    @Test
    public void twitterAnswersOnMainThread() throws Exception {
        Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
        List<Boolean> onMain = new ArrayList<>();
        AuthListener listener = new AuthListener() {
            @Override
            public void onSuccess(String identityUrl, String email, String name) {
                // Records whether the callback ran on the main looper.
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onFailure() {
                // A failure adds null, so the final list cannot equal two trues.
                onMain.add(null);
            }
        };
        auth.getTW().login(listener);
        ProfileTest.authorizeTwitter(true);
        App.until("the page's sign-in", () -> onMain.size() == 1);
        // The second login uses the token kept from the first and goes through no page.
        auth.getTW().login(listener);
        App.until("the kept token's sign-in", () -> onMain.size() == 2);
        assertEquals(Arrays.asList(true, true), onMain);
    }
}
