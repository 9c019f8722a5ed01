// Stand-in for videomore's content API (episodes, news, heroes, photos, about, statistics).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

final class Content {

    /** Views reported by statistics.json, per track id. */
    static final Map<String, Integer> views = new HashMap<>();

    static void register() {
        // The project's news, cast and photo albums: content/<file> maps a project id to its list.
        for (String list : new String[]{"news.json", "cast.json", "project_photos.json"}) {
            StandInServer.route("videomore.ru", "/api/" + list, ex -> {
                if (!signed(ex)) return;
                JsonElement answer = StandInServer.json("content/" + list).getAsJsonObject().get(ex.param("project_id"));
                if (answer == null) {
                    Shell.error(ex, 404, "unknown project");
                } else {
                    ex.json(200, answer);
                }
            });
        }
        StandInServer.route("videomore.ru", "/api/projects.json", ex -> {
            if (!signed(ex)) return;
            JsonArray answer = new JsonArray();
            for (JsonElement p : StandInServer.json("content/projects.json").getAsJsonArray()) {
                if (p.getAsJsonObject().get("id").getAsString().equals(ex.param("project_id"))) answer.add(p);
            }
            ex.json(200, answer);
        });
        // A view of a track (t) is counted; the answer tells the track's views so far.
        StandInServer.route("videomore.ru", "/api/statistics.json", ex -> {
            if (!signed(ex)) return;
            for (JsonElement t : StandInServer.json("tracks.json").getAsJsonArray()) {
                if (t.getAsJsonObject().get("id").getAsString().equals(ex.param("t"))) {
                    int count;
                    synchronized (views) {
                        count = views.merge(ex.param("t"), 1, Integer::sum);
                    }
                    JsonObject status = new JsonObject();
                    status.addProperty("code", 200);
                    status.addProperty("message", "views of track " + ex.param("t") + ": " + count);
                    JsonObject body = new JsonObject();
                    body.add("status", status);
                    ex.json(200, body);
                    return;
                }
            }
            Shell.error(ex, 404, "unknown track");
        });
    }

    /**
     * True when sig is the md5 of the query before it followed by the app's secret (content/apps.json);
     * otherwise answers 403.
     */
    static boolean signed(StandInServer.Exchange ex) throws Exception {
        int at = ex.rawQuery == null ? -1 : ex.rawQuery.lastIndexOf("&sig=");
        JsonElement secret = StandInServer.json("content/apps.json").getAsJsonObject().get(String.valueOf(ex.param("app_id")));
        if (at < 0 || secret == null || !md5(ex.rawQuery.substring(0, at) + secret.getAsString()).equals(ex.param("sig"))) {
            Shell.error(ex, 403, "bad signature");
            return false;
        }
        return true;
    }

    static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
