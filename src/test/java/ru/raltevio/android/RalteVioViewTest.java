package ru.raltevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sts.molodezhka.App;

@RunWith(RobolectricTestRunner.class)
public class RalteVioViewTest {

    /** J19/J20: with no banner to show, or no answer at all, the view says hidden (the full-screen ad then finishes). */
    @Test
    public void emptyOrFailedLoadReportsHidden() throws Exception {
        App.servers();
        final List<String> hidden = new ArrayList<String>();
        List<RalteVioView> views = new ArrayList<RalteVioView>();
        for (final String url : new String[]{"http://raltevio.ru/test/nobanner.xml", "http://localhost:9/banner.xml"}) {
            RalteVioView view = new RalteVioView(RuntimeEnvironment.getApplication(), url, true);
            views.add(view);
            view.setOnBannerHiddenListener(
                    new RalteVioView.OnBannerHiddenListener() {
                        @Override
                        public boolean onBannerHidden(RalteVioView view) {
                            hidden.add(url);
                            return false;
                        }
                    });
        }
        App.until("both views to report hidden", () -> hidden.size() == 2);
        assertTrue(App.received().contains("GET raltevio.ru/test/nobanner.xml"));
        // Not handled by the listener: the views hide themselves.
        for (RalteVioView view : views) assertEquals(View.GONE, view.getVisibility());
    }

    /** J19/J20: a pixel whose server takes the connection and never answers holds back no later banner. */
    @Test
    public void silentPixelServerHoldsNoLaterLoad() throws Exception {
        App.servers();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RalteVioDataLoader.loadControlPixel(URI.create("http://localhost:" + silent.getLocalPort() + "/pixel"));
            RalteVioView view = new RalteVioView(RuntimeEnvironment.getApplication(), "http://raltevio.ru/test/nobanner.xml", true);
            App.until("the later banner's answer", () -> view.getVisibility() == View.GONE);
        }
    }
}
