// Stand-in for the second screen's servers: recognition config and recognition, scenario, the demon server.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

final class SecondScreen {

    /** The demon's score of each user (by user_id, or by udid for a user not signed in), from demon.json on. */
    static final Map<String, Integer> scores = new HashMap<>();

    static void register() throws Exception {
        for (Map.Entry<String, JsonElement> e : StandInServer.json("demon.json").getAsJsonObject()
                .getAsJsonObject("scores").entrySet()) {
            scores.put(e.getKey(), e.getValue().getAsInt());
        }
        StandInServer.route("demon.videomore.ru", "/auth", ex -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("score", score(ex));
            ex.json(200, answer);
        });
    }

    /** The score of the request's user: user_id when given, else udid. */
    static synchronized int score(StandInServer.Exchange ex) {
        String who = ex.param("user_id") != null ? ex.param("user_id") : ex.param("udid");
        return scores.getOrDefault(who, 0);
    }
}
