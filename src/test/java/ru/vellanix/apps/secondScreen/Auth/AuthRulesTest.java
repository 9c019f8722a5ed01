/*
 * Checks Auth.isAuthenticated against keys in the default SharedPreferences, VideomoreUser parsing
 * from JSON, and the signed sign-in link that LinkManager builds. The preference keys are written
 * by their exact literal names, odd casing included, so renaming a key in Auth breaks the first
 * test.
 */
package ru.vellanix.apps.secondScreen.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elbenia.videomore.LinkManager;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.util.Utils;

/** The rules sign-in rests on: signed-in state from the kept keys, the user's JSON, the signed link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthRulesTest {

    @Test
    public void signedInFromKeptKeys() {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        assertFalse(Auth.isAuthenticated(c));
        // A social URL and name without the e-mail do not count as signed in.
        prefs.edit().putString("MOLODEZHKA_SOCiaL_URL_prefs_key", "https://vk.com/id1")
                .putString("MOLODEZHKA_SOCiaL_naMe_prefs_key", "Petrov Ivan").commit();
        assertFalse(Auth.isAuthenticated(c));
        // The e-mail completes the social set; logout must then undo it for the next check to
        // pass.
        prefs.edit().putString("MOLODEZHKA_SOCiaL_EMAIL_prefs_key", "vk1@tvportal.example").commit();
        assertTrue(Auth.isAuthenticated(c));
        Auth.logout(c);
        assertFalse(Auth.isAuthenticated(c));
        // A session key alone also counts as signed in, which is what e-mail sign-in leaves
        // behind.
        prefs.edit().putString("MOLODEZHKA_SeSSion_prefs_key", "vs1").commit();
        assertTrue(Auth.isAuthenticated(c));
        Auth.logout(c);
        assertFalse(Auth.isAuthenticated(c));
    }

    @Test
    public void userJson() throws Exception {
        VideomoreUser u = VideomoreUser.fromJSONObject(new JSONObject("{\"id\":501,\"name\":\"Анна\",\"large_avatar_url\":\"a.png\"}"));
        // A numeric id is read back as the string 501, and a missing small avatar gives null
        // rather than an empty string.
        assertEquals("501", u.getId());
        assertEquals("a.png", u.getLargeAvatar());
        assertNull(u.getSmallAvatar());
        // Without an id or a name, or with an error body, parsing gives null rather than a
        // half-filled user.
        assertNull(VideomoreUser.fromJSONObject(new JSONObject("{\"name\":\"Анна\"}")));
        assertNull(VideomoreUser.fromJSONObject(new JSONObject("{\"id\":501}")));
        assertNull(VideomoreUser.fromJSONObject(new JSONObject("{\"error\":{\"code\":401}}")));
    }

    @Test
    public void signedAuthLink() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String link = LinkManager.generateAuthLink(c, "anna@example.org", "p&w");
        // The expected parameters come in alphabetical key order, with the password p&w unencoded.
        String params = "app_id=YOUR_APP_ID_PHONE&email=anna@example.org&id=" + Utils.getDeviceId(c) + "&password=p&w";
        // Splitting on ? and on &sig= gives the base URL, the encoded parameters and the
        // signature; the & inside the password stays encoded in the link, so it does not split
        // there.
        String[] parts = link.split("\\?|&sig=");
        assertEquals("https://videomore.ru/api/sessions.json", parts[0]);
        assertEquals(params, URLDecoder.decode(parts[1], "UTF-8"));
        // The signature is the md5 of the decoded parameter string with the key string appended,
        // so it signs the values before URL encoding.
        assertEquals(Utils.md5(params + "YOUR_SECRET_KEY_PHONE"), parts[2]);
    }
}
