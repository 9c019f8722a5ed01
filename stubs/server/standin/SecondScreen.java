// Stand-in for the second screen's servers: recognition config and recognition, scenario, the widget player's
// track, the demon server.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class SecondScreen {

    /** The demon's score of each user (by user_id, or by udid for a user not signed in), from demon.json on. */
    static final Map<String, Integer> scores = new HashMap<>();
    /** The votes of each vote widget: w_id to (udid to variant). */
    private static final Map<String, Map<String, String>> votes = new HashMap<>();
    /** The broadcasts of air.json start relative to this moment. */
    private static final long STARTED = System.currentTimeMillis();

    static void register() throws Exception {
        for (Map.Entry<String, JsonElement> e : StandInServer.json("demon.json").getAsJsonObject()
                .getAsJsonObject("scores").entrySet()) {
            scores.put(e.getKey(), e.getValue().getAsInt());
        }
        // The recognition config, and the fingerprints of the episodes its local_data names.
        StandInServer.route("config.service.example", "/config/app.json",
                ex -> ex.json(200, StandInServer.json("secondscreen/config.json")));
        StandInServer.route("api.tvservice.example", "/local/*", ex -> {
            Path dir = StandInServer.stubs.resolve("data/secondscreen");
            Path file = dir.resolve(ex.path.substring("/local/".length())).normalize();
            if (dir.equals(file.getParent()) && file.toString().endsWith(".sign") && Files.isRegularFile(file)) {
                ex.send(200, "text/plain", Files.readAllBytes(file));
            } else {
                ex.text(404, "no such fingerprints");
            }
        });
        StandInServer.route("api.tvservice.example", "/recognition.json", SecondScreen::recognition);
        StandInServer.route("videomore.ru", "/api/scenario.json", ex -> {
            JsonElement scenario = StandInServer.json("secondscreen/scenarios.json").getAsJsonObject()
                    .get(String.valueOf(ex.param("track_id")));
            if (Shell.project(ex.param("project_id")) == null) {
                Shell.error(ex, 404, "unknown project");
            } else if (scenario == null) {
                Shell.error(ex, 404, "no scenario for this track");
            } else {
                ex.json(200, scenario);
            }
        });
        // The widget player's track: its entry of tracks.json, whose q1..q5 redirect to the video file, or a clip
        // of secondscreen/clips.json, whose q1..q5 redirect to its file sent at the clip's rate.
        StandInServer.route("videomore.ru", "/api/track.json", ex -> {
            for (JsonElement t : StandInServer.json("tracks.json").getAsJsonArray()) {
                if (t.getAsJsonObject().get("id").getAsString().equals(ex.param("track_id"))) {
                    ex.json(200, t);
                    return;
                }
            }
            JsonElement clip = clips().get(String.valueOf(ex.param("track_id")));
            if (clip == null) {
                Shell.error(ex, 404, "no such track");
                return;
            }
            JsonObject track = new JsonObject();
            track.addProperty("id", Long.parseLong(ex.param("track_id")));
            track.add("title", clip.getAsJsonObject().get("title"));
            for (int q = 1; q <= 5; q++) {
                track.addProperty("q" + q, "http://videomore.ru/video/clip/" + ex.param("track_id") + "/q" + q);
            }
            ex.json(200, track);
        });
        StandInServer.route("videomore.ru", "/video/clip/*", ex -> {
            String[] parts = ex.path.split("/");
            if (clips().has(parts[3])) {
                ex.redirect("http://videomore.ru/media/clip/" + parts[3] + "?quality=" + parts[4]);
            } else {
                ex.text(404, "no such clip");
            }
        });
        StandInServer.route("videomore.ru", "/media/clip/*", ex -> {
            JsonElement clip = clips().get(ex.path.substring("/media/clip/".length()));
            if (clip == null) {
                ex.text(404, "no such clip");
                return;
            }
            byte[] data = Files.readAllBytes(StandInServer.stubs.resolve("data/files/videomore.ru")
                    .resolve(clip.getAsJsonObject().get("file").getAsString()));
            int rate = clip.getAsJsonObject().get("rate").getAsInt();
            ex.he.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.he.sendResponseHeaders(200, data.length);
            try (OutputStream out = ex.he.getResponseBody()) {
                for (int at = 0; at < data.length; at += 4096) {
                    out.write(data, at, Math.min(4096, data.length - at));
                    out.flush();
                    Thread.sleep(4096 * 1000L / rate);
                }
            }
        });

        StandInServer.route("demon.videomore.ru", "/auth", ex -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("score", score(ex));
            ex.json(200, answer);
        });
        StandInServer.route("demon.videomore.ru", "/score", ex -> mark(ex, false));
        StandInServer.route("demon.videomore.ru", "/share_score", ex -> mark(ex, true));
        StandInServer.route("demon.videomore.ru", "/vote", ex -> {
            if (ex.param("w_id") == null || ex.param("udid") == null || ex.param("vote") == null) {
                ex.json(400, "{\"error\":\"w_id, udid and vote are needed\"}");
                return;
            }
            synchronized (votes) {
                votes.computeIfAbsent(ex.param("w_id"), k -> new HashMap<>()).put(ex.param("udid"), ex.param("vote"));
            }
            ex.json(200, "{\"status\":true}");
        });
        // The votes of demon.json and those sent, per variant; the literal "no votes" when there are none.
        StandInServer.route("demon.videomore.ru", "/results", ex -> {
            Map<String, Integer> counts = new LinkedHashMap<>();
            JsonElement seeded = StandInServer.json("demon.json").getAsJsonObject().getAsJsonObject("votes")
                    .get(String.valueOf(ex.param("w_id")));
            if (seeded != null) {
                for (Map.Entry<String, JsonElement> e : seeded.getAsJsonObject().entrySet()) {
                    counts.put(e.getKey(), e.getValue().getAsInt());
                }
            }
            synchronized (votes) {
                for (String v : votes.getOrDefault(ex.param("w_id"), new HashMap<>()).values()) {
                    counts.merge(v, 1, Integer::sum);
                }
            }
            if (counts.isEmpty()) {
                ex.json(200, "\"no votes\"");
            } else {
                JsonObject answer = new JsonObject();
                answer.add("variant", StandInServer.GSON.toJsonTree(counts));
                ex.json(200, answer);
            }
        });
    }

    /**
     * The track on air (air.json: the last broadcast begun, its start in seconds from the server's start) and the
     * second of it at which the POSTed recording began.
     */
    private static void recognition(StandInServer.Exchange ex) throws Exception {
        double length = recordingSeconds(ex.body, "1".equals(ex.param("is_wav")));
        if (length < 0) {
            ex.json(400, "{\"error\":\"not a recording\"}");
            return;
        }
        double began = (System.currentTimeMillis() - STARTED) / 1000.0 - length;
        JsonObject onAir = null;
        for (JsonElement b : StandInServer.json("secondscreen/air.json").getAsJsonArray()) {
            if (b.getAsJsonObject().get("start").getAsDouble() <= began) onAir = b.getAsJsonObject();
        }
        if (onAir == null) {
            ex.json(200, "{\"error\":\"Not found\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("fileId", onAir.get("track_id"));
        answer.addProperty("offset", (long) (began - onAir.get("start").getAsDouble()));
        ex.json(200, answer);
    }

    /**
     * The seconds a recording lasts: a WAV by its data size and byte rate, or a fingerprint (one block energy a
     * line, 0.1 s each, see stubs/jni/WavToFingerprints.c); -1 when the body is neither.
     */
    static double recordingSeconds(byte[] body, boolean wav) {
        if (wav) {
            if (body.length < 44 || !new String(body, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(body, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) return -1;
            int byteRate = ByteBuffer.wrap(body, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            return byteRate > 0 ? (body.length - 44) / (double) byteRate : -1;
        }
        String text = new String(body, StandardCharsets.US_ASCII).trim();
        if (!text.matches("\\d+(\\s+\\d+)*")) return -1;
        return text.split("\\s+").length / 10.0;
    }

    /**
     * Adds what a mark earns to the user's score (demon.json's points for a shown widget or a share; the widget's
     * score for a right answer or a caught frame) and answers the achievement whose score it crosses, if any.
     */
    private static void mark(StandInServer.Exchange ex, boolean share) throws Exception {
        JsonObject demon = StandInServer.json("demon.json").getAsJsonObject();
        JsonObject widget = widget(ex.param("w_id") == null ? "" : ex.param("w_id").replaceFirst("_.*", ""));
        int points;
        if (share) {
            points = demon.getAsJsonObject("points").get("share").getAsInt();
        } else if (ex.param("catch_frame") != null || ex.param("variant") != null) {
            JsonObject variants = widget != null && widget.has("content")
                    ? widget.getAsJsonObject("content").getAsJsonObject("variant") : null;
            boolean earned = ex.param("catch_frame") != null ? "true".equals(ex.param("catch_frame"))
                    : variants != null && variants.has(ex.param("variant"))
                    && variants.get(ex.param("variant")).getAsString().equals("1");
            points = earned && widget != null && widget.has("score") ? widget.get("score").getAsInt() : 0;
        } else {
            points = demon.getAsJsonObject("points").get("shown").getAsInt();
        }
        String who = ex.param("user_id") != null ? ex.param("user_id") : ex.param("udid");
        int before;
        synchronized (SecondScreen.class) {
            before = scores.getOrDefault(who, 0);
            scores.put(who, before + points);
        }
        JsonObject achievement = new JsonObject();
        for (JsonElement a : demon.getAsJsonArray("achievements")) {
            int required = a.getAsJsonObject().get("require_score").getAsInt();
            if (before < required && required <= before + points) {
                JsonObject image = new JsonObject();
                image.addProperty("aspect", "3.2");
                image.add("image", a.getAsJsonObject().get("active_image"));
                JsonArray images = new JsonArray();
                images.add(image);
                JsonObject content = new JsonObject();
                content.add("title", a.getAsJsonObject().get("title"));
                content.add("message", a.getAsJsonObject().get("message"));
                content.add("images_urls", images);
                achievement.addProperty("type", "achievement");
                achievement.add("uid", a.getAsJsonObject().get("id"));
                achievement.add("content", content);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("achievement", achievement);
        ex.json(200, answer);
    }

    private static JsonObject clips() throws Exception {
        return StandInServer.json("secondscreen/clips.json").getAsJsonObject();
    }

    /** The widget of a scenario (or a widget's childs) with that uid, or null. */
    private static JsonObject widget(String uid) throws Exception {
        for (Map.Entry<String, JsonElement> s : StandInServer.json("secondscreen/scenarios.json").getAsJsonObject().entrySet()) {
            JsonObject found = find(s.getValue().getAsJsonObject().getAsJsonArray("widgets"), uid);
            if (found != null) return found;
        }
        return null;
    }

    private static JsonObject find(JsonArray widgets, String uid) {
        for (JsonElement w : widgets) {
            JsonObject o = w.getAsJsonObject();
            if (o.has("uid") && o.get("uid").getAsString().equals(uid)) return o;
            JsonObject child = o.has("childs") ? find(o.getAsJsonArray("childs"), uid) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** The score of the request's user: user_id when given, else udid. */
    static synchronized int score(StandInServer.Exchange ex) {
        String who = ex.param("user_id") != null ? ex.param("user_id") : ex.param("udid");
        return scores.getOrDefault(who, 0);
    }
}
