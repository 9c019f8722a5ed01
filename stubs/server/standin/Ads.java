// Stand-in for the ad server (raltevio.ru): video ad XML, banners, events and pixels.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicInteger;

final class Ads {

    private static final AtomicInteger users = new AtomicInteger();

    static void register() {
        // A roll (/roll/<pre|pre2|pause|...>?track=<id>) answers the ad XML of the ad rolls.json names
        // for it; every URL in it carries the roll, the track and the user's luid1.
        StandInServer.route("raltevio.ru", "/roll/*", ex -> {
            String roll = ex.path.substring("/roll/".length());
            JsonObject data = StandInServer.json("ads/rolls.json").getAsJsonObject();
            JsonElement adId = data.getAsJsonObject("rolls").get(roll);
            if (adId == null || !track(ex.param("track"))) {
                ex.text(404, "no such roll or track");
                return;
            }
            String uid = luid(ex);
            JsonObject ad = data.getAsJsonObject("ads").getAsJsonObject(adId.getAsString());
            String q = "ad=" + adId.getAsString() + "&amp;roll=" + roll + "&amp;track=" + ex.param("track") + "&amp;uid=" + uid;
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Click link=\"")
                    .append("http://raltevio.ru/click?").append(q).append("\">\n <Video type=\"video/mp4\" path=\"http://raltevio.ru/video/")
                    .append(adId.getAsString()).append("\" time=\"").append(ad.get("time")).append("\">\n");
            // An ad without a close time in the data goes out without its CloseTime element.
            if (ad.has("close")) xml.append("  <CloseTime time=\"").append(ad.get("close")).append("\"/>\n");
            for (String e : new String[]{"Start", "Midpoint", "End"}) {
                xml.append("  <Event").append(e).append(" url=\"http://raltevio.ru/event/").append(e.toLowerCase())
                        .append('?').append(q).append("\"/>\n");
            }
            xml.append("  <Pixel path=\"http://raltevio.ru/event/pixel?").append(q).append("\"/>\n")
                    .append("  <Adriver_pixel path=\"http://videomore.ru/adriver/").append(adId.getAsString()).append('?').append(q).append("\"/>\n")
                    .append(" </Video>\n</Click>\n");
            xml(ex, xml.toString());
        });
        // The ad's video path redirects to its file under stubs/data/files/raltevio.ru/media.
        StandInServer.route("raltevio.ru", "/video/*", ex -> {
            JsonElement ad = StandInServer.json("ads/rolls.json").getAsJsonObject().getAsJsonObject("ads")
                    .get(ex.path.substring("/video/".length()));
            if (ad == null) {
                ex.text(404, "no such ad");
            } else {
                ex.redirect("http://raltevio.ru/media/" + ad.getAsJsonObject().get("video").getAsString());
            }
        });
        // A banner slot answers its banner from banners.json when it serves the device (puid14),
        // otherwise type none.
        StandInServer.route("raltevio.ru", "/banner", ex -> {
            String slot = ex.param("slot"), device = ex.param("puid14");
            JsonElement banner = StandInServer.json("ads/banners.json").getAsJsonObject().get(String.valueOf(slot));
            String uid = luid(ex);
            if (banner == null || !banner.getAsJsonObject().getAsJsonArray("devices").toString().contains("\"" + device + "\"")) {
                xml(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<banner type=\"none\"/>\n");
                return;
            }
            JsonObject b = banner.getAsJsonObject();
            String q = "?slot=" + slot + "&amp;puid14=" + device + "&amp;uid=" + uid;
            xml(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<banner type=\"" + b.get("type").getAsString() + "\">"
                    + "<src>" + b.get("src").getAsString() + "</src><click>http://raltevio.ru/click" + q + "</click>"
                    + "<pixel>http://raltevio.ru/event/show" + q + "</pixel><close>http://raltevio.ru/event/close" + q
                    + "</close></banner>\n");
        });
        // A click on an ad or a banner goes through here to the advertiser's page.
        StandInServer.route("raltevio.ru", "/click", ex -> {
            JsonElement ad = ex.param("ad") != null
                    ? StandInServer.json("ads/rolls.json").getAsJsonObject().getAsJsonObject("ads").get(ex.param("ad"))
                    : StandInServer.json("ads/banners.json").getAsJsonObject().get(String.valueOf(ex.param("slot")));
            if (ad == null) {
                ex.text(404, "no such ad");
            } else {
                ex.redirect(ad.getAsJsonObject().get("click").getAsString());
            }
        });
        // Events and pixels of rolls, banners and second-screen widgets: kept with the requests.
        StandInServer.route("raltevio.ru", "/event/*", ex -> ex.send(200, "image/gif", new byte[0]));
        // A second counter on its own domain, which gives its visitors a luid1 of its own.
        StandInServer.route("videomore.ru", "/adriver/*", ex -> {
            ex.header("Set-Cookie", "luid1=adriver-" + ex.path.substring("/adriver/".length()) + "; Path=/");
            ex.send(200, "image/gif", new byte[0]);
        });
    }

    /** The user's luid1: the one the request carries, or a new one; set again on the answer. */
    private static String luid(StandInServer.Exchange ex) {
        String cookie = ex.header("Cookie"), uid = null;
        if (cookie != null) {
            for (String c : cookie.split(";\\s*")) {
                if (c.startsWith("luid1=") && c.length() > 6) uid = c.substring(6);
            }
        }
        if (uid == null) uid = "u" + users.incrementAndGet();
        ex.header("Set-Cookie", "luid1=" + uid + "; Domain=raltevio.ru; Path=/");
        return uid;
    }

    private static boolean track(String id) throws Exception {
        for (JsonElement t : StandInServer.json("tracks.json").getAsJsonArray()) {
            if (t.getAsJsonObject().get("id").getAsString().equals(id)) return true;
        }
        return false;
    }

    private static void xml(StandInServer.Exchange ex, String xml) throws Exception {
        ex.send(200, "text/xml; charset=utf-8", xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
