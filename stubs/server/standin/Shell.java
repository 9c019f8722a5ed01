// Stand-in for the shell's servers: the mobile CMS (theme, ads config, special page, brand, crash log) and
// videomore's start_widget.json and tracks.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

final class Shell {

    static void register() throws Exception {
        StandInServer.route("videomore.ru", "/api/start_widget.json", ex -> {
            JsonObject project = project(ex.param("project_id"));
            if (project == null) {
                error(ex, 404, "unknown project");
                return;
            }
            JsonObject answer = new JsonObject();
            answer.add("start_widget_text", project.get("start_widget_text"));
            answer.add("demon_url", project.get("demon_url"));
            ex.json(200, answer);
        });
        StandInServer.route("videomore.ru", "/api/tracks.json", Shell::tracks);
        // A track's quality URL (/video/<track id>/q1..q5) redirects to its video file.
        StandInServer.route("videomore.ru", "/video/*", ex -> {
            String[] parts = ex.path.split("/");
            for (JsonElement t : StandInServer.json("tracks.json").getAsJsonArray()) {
                if (t.getAsJsonObject().get("id").getAsString().equals(parts[2])) {
                    ex.redirect("http://videomore.ru/media/episode.mp4?track=" + parts[2] + "&quality=" + parts[3]);
                    return;
                }
            }
            ex.text(404, "no such track");
        });

        StandInServer.route("mobilecms.example", "/Push/GetDynamicParameters", ex -> cms(ex, "projectId", "theme"));
        StandInServer.route("mobilecms.example", "/Project/GetAdvertising", ex -> cms(ex, "videoMoreId", "advertising"));
        StandInServer.route("mobilecms.example", "/project/GetSpecialPage", ex -> cms(ex, "videoMoreId", "specpage"));
        StandInServer.route("mobilecms.example", "/Project/GetBrand", ex -> cms(ex, "videoMoreId", "brand"));
        // The crash report is kept with the other requests; the app ignores the answer.
        StandInServer.route("mobilecms.example", "/LogDevices/SaveLog", ex -> ex.json(200, "{\"status\":true}"));
        StandInServer.route("mobilecms.example", "/pixel/*", ex -> ex.send(200, "image/gif", new byte[0]));
    }

    /** The project's entry of projects.json, or null. */
    static JsonObject project(String id) throws Exception {
        JsonElement p = StandInServer.json("projects.json").getAsJsonObject().get(String.valueOf(id));
        return p == null ? null : p.getAsJsonObject();
    }

    /** The CMS answers a part of the project's data, named by the request's project parameter. */
    private static void cms(StandInServer.Exchange ex, String idParam, String part) throws Exception {
        JsonObject project = project(ex.param(idParam));
        if (project == null) {
            ex.json(200, "{\"status\":false,\"message\":\"unknown project\"}");
        } else {
            ex.json(200, project.get(part));
        }
    }

    /** A page of the project's tracks (page counted from 1), or the tracks named by track_ids. */
    private static void tracks(StandInServer.Exchange ex) throws Exception {
        if (project(ex.param("project_id")) == null) {
            error(ex, 404, "unknown project");
            return;
        }
        JsonArray all = StandInServer.json("tracks.json").getAsJsonArray();
        JsonArray answer = new JsonArray();
        if (ex.param("track_ids") != null) {
            List<String> ids = Arrays.asList(ex.param("track_ids").split(","));
            for (JsonElement t : all) {
                if (ids.contains(t.getAsJsonObject().get("id").getAsString())) answer.add(t);
            }
        } else {
            int perPage = ex.param("per_page") == null ? all.size() : Integer.parseInt(ex.param("per_page"));
            int page = ex.param("page") == null ? 1 : Integer.parseInt(ex.param("page"));
            int from = (page - 1) * perPage;
            if (page < 1 || perPage < 1 || from >= all.size()) {
                error(ex, 404, "page not found");
                return;
            }
            for (int i = from; i < Math.min(from + perPage, all.size()); i++) answer.add(all.get(i));
        }
        ex.json(200, answer);
    }

    /** videomore's error form: {"error":{"code":..,"message":..}}. */
    static void error(StandInServer.Exchange ex, int code, String message) throws Exception {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        ex.json(code, body);
    }
}
