/*
 * Checks, under Robolectric, the rules the content code relies on. The helper parsers must accept
 * a JSON array, a single object where a list is expected, or an error object. Every URL Api builds
 * must pass the test server's signature check. The video player must close when its URL does not
 * redirect. SpecFragment must load its page and route links from it. The tests share static state
 * on MolodezhkaApplication, such as advHelper and videomore_project_id, so a value one test sets
 * can still be there in the next.
 */
package sts.molodezhka.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.App;
import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.api.Api;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.fragments.allvideos.AllVideosHelper;
import sts.molodezhka.fragments.heroes.HeroesHelper;
import sts.molodezhka.fragments.materials.MaterialsHelper;
import sts.molodezhka.fragments.news.NewsHelper;

/** The rules the content jobs rest on: parsing, signing, redirects, the special page from its URL. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentRulesTest {

    /**
     * Runs before every test in this class, so each one starts with App's servers and network set
     * up and the MolodezhkaVolley singleton created.
     */
    @Before
    public void servers() throws Exception {
        App.servers();
        App.network(true, true);
        // What the splash does first, before any screen builds a signed URL.
        MolodezhkaVolley.getInstance(MolodezhkaApplication.context);
    }

    /**
     * Template for one ad roll: each %s becomes a prefix, so ROLL.replace("%s", "pre") gives url1
     * 'pre1', url2 'pre2' and an empty promo_url.
     */
    static final String ROLL = "{url1:'%s1',url2:'%s2',promo_url:''}";

    @Test
    public void listsParseArraysSingleObjectsAndErrorBodies() {
        // The keys are unquoted and the strings single-quoted, so these assertions hold only
        // because the parsers accept lenient JSON.
        String rolls = "advertisement:{pre_roll:" + ROLL.replace("%s", "pre") + ",pause_roll:" + ROLL.replace("%s", "pause")
                + ",post_roll:" + ROLL.replace("%s", "post") + ",mid_roll:" + ROLL.replace("%s", "mid") + "}";
        // The body starts with a space, and the title and description carry a leading '#' and '-';
        // the next two assertions expect both marks stripped.
        AllVideosHelper.Response tracks = AllVideosHelper.getResponse(" [{\"id\":7,\"title\":\"#Серия\",\"description\":\"-Текст\"," + rolls + "}]");
        assertEquals("Серия", tracks.response.get(0).title);
        assertEquals("Текст", tracks.response.get(0).description);
        // Parsing a track also fills the shared advHelper from its advertisement block, so
        // pre_roll and mid_roll give url1 values "pre1" and "mid1".
        assertEquals("pre1", MolodezhkaApplication.advHelper.getPre_roll_url1());
        assertEquals("mid1", MolodezhkaApplication.advHelper.getMid_roll_url1());
        // The result is ignored: only the effect on advHelper is checked, and this parse replaces
        // the rolls set above.
        AllVideosHelper.getResponse("[{\"id\":7,advertisement:{pre_roll:'',pause_roll:'',post_roll:'',mid_roll:''}}]");
        assertNull("rolls given as strings turn the ads off", MolodezhkaApplication.advHelper.getPre_roll_url1());
        // An error object in place of the array leaves response null and fills error, here with
        // code 404.
        AllVideosHelper.Response error = AllVideosHelper.getResponse("{\"error\":{\"code\":404,\"message\":\"page not found\"}}");
        assertNull(error.response);
        assertEquals(404, (int) error.error.code);

        // The first item's link is a single object and the second's is an array; both items must
        // parse.
        NewsHelper.Response news = NewsHelper.getResponse("[{title:'a',date:'02.12.2013 09:15:00',link:{url:'u',text:'t'}},"
                + "{title:'b',date:'21.07.2014 18:30:00',link:[{url:'u'},{url:'v'}]}]");
        assertEquals(2, news.response.size());
        assertNull(NewsHelper.getResponse("{\"error\":{\"code\":403,\"message\":\"bad signature\"}}").response);

        // images comes once as a string and once as an array; the check below shows both become
        // lists, the string as a one-element list.
        HeroesHelper.Response heroes = HeroesHelper.getResponse("[{name:'a',images:'x.png'},{name:'b',images:['x.png','y.png']}]");
        assertEquals("[[x.png], [x.png, y.png]]", "[" + field(heroes.response.get(0), "images") + ", "
                + field(heroes.response.get(1), "images") + "]");

        // items given as one object gives a list of 1, and as an array of two gives a list of 2.
        MaterialsHelper.Response albums = MaterialsHelper.getResponse("[{title:'a',items:{img:'x.png'}},{title:'b',items:[{img:'x'},{img:'y'}]}]");
        assertEquals(1, ((java.util.List<?>) field(albums.response.get(0), "items")).size());
        assertEquals(2, ((java.util.List<?>) field(albums.response.get(1), "items")).size());
        assertEquals("bad signature", MaterialsHelper.getResponse(" {\"error\":{\"code\":403,\"message\":\"bad signature\"}}").error.message);
    }

    /**
     * Reads a field declared on o's own class, private or not; getDeclaredField does not search
     * superclasses. A reflection failure becomes an AssertionError so the test fails without
     * declaring a checked exception.
     */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void signedUrlsMatchTheQueryAsSent() {
        // Statistics gets an argument with a space and a comma, so the signature must cover the
        // query exactly as encoded and sent.
        String[] urls = {Api.News(), Api.Heroes(), Api.Projects(), Api.Materials(2, null),
                Api.Statistics("1012", "0", "a b,c", "videomore.ru")};
        for (String url : urls) {
            assertFalse(url, App.get(url).contains("bad signature"));
        }
    }

    @Test
    public void playerClosesWhenTheVideoDoesNotRedirect() throws Exception {
        // For each URL the player is expected to finish on its own, without the video view ever
        // being given a URI.
        for (String url : new String[]{"http://videomore.ru/media/episode.mp4", "http://videomore.ru/video/999/q5"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoNormalPlayerActivity.class)
                    .putExtra(VideoNormalPlayerActivity.URL, url).putExtra(VideoNormalPlayerActivity.ID, "999");
            VideoNormalPlayerActivity player = Robolectric.buildActivity(VideoNormalPlayerActivity.class, intent).setup().get();
            App.until("the player to close", player::isFinishing);
            // A null URI string on the shadow means setVideoURI was never called before the
            // activity finished.
            assertNull(shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        }
    }

    @Test
    public void specialPageLoadsItsUrl() throws Exception {
        // Set before the screen opens; the pixel request checked below is expected to contain
        // spec2.
        MolodezhkaApplication.videomore_project_id = "2";
        MainActivity main = App.main(SpecFragment.class);
        WebView web = (WebView) main.findViewById(R.id.webView);
        App.until("the page", () -> web.getVisibility() == View.VISIBLE);
        assertEquals("http://videomore.ru/promo/spec.html", shadowOf(web).getLastLoadedUrl());
        // Once the page shows, the scroll view is hidden, so the WebView takes its place.
        assertEquals(View.GONE, main.findViewById(R.id.scrollView).getVisibility());
        App.until("the promo pixel", () -> App.received().contains("mobilecms.example/pixel/spec2"));

        // A URL carrying external_link_ opens outside the WebView in a chooser. The marker and
        // everything after it are cut, so ".../rulesexternal_link_Zz123456" becomes ".../rules".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://videomore.ru/rulesexternal_link_Zz123456");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("http://videomore.ru/rules",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // An ordinary link stays in the same WebView and becomes its last loaded URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://videomore.ru/promo/more.html");
        assertEquals("http://videomore.ru/promo/more.html", shadowOf(web).getLastLoadedUrl());
    }
}
