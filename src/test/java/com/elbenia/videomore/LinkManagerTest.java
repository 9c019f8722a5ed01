package com.elbenia.videomore;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J30 and J31: the sign-in links give the server each parameter on its own. */
@RunWith(RobolectricTestRunner.class)
public class LinkManagerTest {

    @Test
    public void linksCarryEachParameter() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Map<String, String> login = query(LinkManager.generateAuthLink(c, "anna@example.org", "puck501"));
        assertEquals("anna@example.org", login.get("email"));
        assertEquals("puck501", login.get("password"));
        Map<String, String> social = query(LinkManager.generateSocialAuthLink(c, "Petrov Ivan", "https://vk.com/id1",
                "vk1@tvportal.example"));
        assertEquals("Petrov Ivan", social.get("name"));
        assertEquals("https://vk.com/id1", social.get("identity_url"));
    }

    /** The link's query as a server reads it: pairs split at '&' and '=', then decoded. */
    private static Map<String, String> query(String link) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : new URI(link).getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return params;
    }
}
