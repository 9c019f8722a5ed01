// Stand-in for videomore's accounts (sessions, user info, social sign-up, achievements) and the Twitter API.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Social {

    /** Signed-in sessions (cookie value to account), social sign-ups (identity to account), Twitter tokens. */
    private static final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> identities = new HashMap<>();
    private static final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> accessTokens = new ConcurrentHashMap<>();
    private static int counter;

    static void register() throws Exception {
        StandInServer.route("videomore.ru", "/api/sessions.json", Social::signIn);
        StandInServer.route("videomore.ru", "/api/user_info.json", ex -> {
            String cookie = ex.header("Cookie");
            Matcher m = Pattern.compile("_videomore_session=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
            JsonObject account = m.find() ? sessions.get(m.group(1)) : null;
            if (account == null) {
                Shell.error(ex, 401, "not signed in");
            } else {
                ex.json(200, user(account));
            }
        });
        StandInServer.route("videomore.ru", "/api/register_user.json", Social::registerUser);
        StandInServer.route("videomore.ru", "/api/second_screen_achievements.json", ex -> {
            JsonElement list = StandInServer.json("social/achievements.json").getAsJsonObject().get(String.valueOf(ex.param("project_id")));
            if (list == null) {
                Shell.error(ex, 404, "unknown project");
                return;
            }
            JsonObject answer = new JsonObject();
            answer.add("achievements", list);
            ex.json(200, answer);
        });

        StandInServer.route("api.twitter.com", "/oauth/request_token", ex -> {
            String token = "rt" + next();
            // The request token is issued without checking the OAuth signature or consumer key,
            // unlike Twitter, which rejects requests that are unsigned or wrongly signed.
            requestTokens.put(token, new String[]{oauth(ex).get("oauth_callback"), null});
            ex.send(200, "application/x-www-form-urlencoded", ("oauth_token=" + token + "&oauth_token_secret=s" + token
                    + "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
        });
        // The user, signed in, allows the app (or presses cancel: cancel=1); the page sends them on to the app's callback.
        StandInServer.route("api.twitter.com", "/oauth/authorize", ex -> {
            String token = ex.param("oauth_token");
            String[] request = requestTokens.get(String.valueOf(token));
            if (request == null) {
                ex.text(404, "unknown request token");
            } else if (ex.param("cancel") != null) {
                requestTokens.remove(token);
                ex.redirect(request[0] + "?denied=" + token);
            } else {
                request[1] = "v" + next();
                ex.redirect(request[0] + "?oauth_token=" + token + "&oauth_verifier=" + request[1]);
            }
        });
        StandInServer.route("api.twitter.com", "/oauth/access_token", ex -> {
            Map<String, String> oauth = oauth(ex);
            String[] request = requestTokens.remove(String.valueOf(oauth.get("oauth_token")));
            if (request == null || request[1] == null || !request[1].equals(oauth.get("oauth_verifier"))) {
                ex.text(401, "Invalid request token");
                return;
            }
            // Whoever pressed allow, the access token always belongs to the first account of the
            // data's "twitter" array, whereas Twitter issues it for the user who signed in on the
            // authorize page.
            JsonObject account = StandInServer.json("social/accounts.json").getAsJsonObject()
                    .getAsJsonArray("twitter").get(0).getAsJsonObject();
            String token = account.get("id").getAsString() + "-at" + next();
            accessTokens.put(token, account);
            ex.send(200, "application/x-www-form-urlencoded", ("oauth_token=" + token + "&oauth_token_secret=s" + token
                    + "&user_id=" + account.get("id").getAsString() + "&screen_name="
                    + account.get("screen_name").getAsString()).getBytes(StandardCharsets.UTF_8));
        });
        StandInServer.route("api.twitter.com", "/1.1/account/settings.json", ex -> {
            JsonObject account = twitterAccount(ex);
            if (account == null) return;
            JsonObject settings = new JsonObject();
            settings.add("screen_name", account.get("screen_name"));
            // Language, sleep time and time zone are the same fixed values for every account,
            // whereas Twitter answers with the user's own settings.
            settings.addProperty("language", "ru");
            settings.add("sleep_time", object("{\"enabled\":false,\"start_time\":\"23\",\"end_time\":\"7\"}"));
            settings.add("time_zone", object("{\"name\":\"Moscow\",\"tzinfo_name\":\"Europe/Moscow\",\"utc_offset\":10800}"));
            ex.json(200, settings);
        });
        StandInServer.route("api.twitter.com", "/1.1/users/show.json", ex -> {
            if (twitterAccount(ex) == null) return;
            for (JsonElement a : StandInServer.json("social/accounts.json").getAsJsonObject().getAsJsonArray("twitter")) {
                // Users are looked up only by screen_name, so a request that names the user by
                // user_id gets 404 here, while Twitter also accepts user_id.
                if (a.getAsJsonObject().get("screen_name").getAsString().equalsIgnoreCase(ex.param("screen_name"))) {
                    ex.json(200, twitterUser(a.getAsJsonObject()));
                    return;
                }
            }
            twitterError(ex, 404, 50, "User not found.");
        });
        StandInServer.route("api.twitter.com", "/1.1/statuses/update.json", ex -> tweet(ex, false));
        StandInServer.route("api.twitter.com", "/1.1/statuses/update_with_media.json", ex -> tweet(ex, true));
    }

    private static synchronized int next() {
        return ++counter;
    }

    private static JsonObject object(String json) {
        return StandInServer.GSON.fromJson(json, JsonObject.class);
    }

    /** The parameters LinkManager sends before "&sig=", each decoded into a map. */
    private static Map<String, String> signed(StandInServer.Exchange ex) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = ex.rawQuery == null ? "" : ex.rawQuery;
        int sig = raw.lastIndexOf("&sig=");
        StandInServer.Exchange.parseForm(sig < 0 ? raw : raw.substring(0, sig), params);
        return params;
    }

    /** E-mail and password of an account of the data: a new session, kept in the _videomore_session cookie. */
    private static void signIn(StandInServer.Exchange ex) throws Exception {
        Map<String, String> params = signed(ex);
        for (JsonElement a : StandInServer.json("social/accounts.json").getAsJsonObject().getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            if (account.get("email").getAsString().equalsIgnoreCase(params.getOrDefault("email", ""))
                    && account.get("password").getAsString().equals(params.get("password"))) {
                String session = "vs" + next() + "_" + Long.toHexString(System.nanoTime());
                sessions.put(session, account);
                ex.header("Set-Cookie", "_videomore_session=" + session + "; domain=.videomore.ru; path=/");
                JsonObject answer = new JsonObject();
                answer.add("user_id", account.get("id"));
                ex.json(200, answer);
                return;
            }
        }
        Shell.error(ex, 401, "wrong e-mail or password");
    }

    /** A social identity signs up once (a new account id after the data's) and signs in after that. */
    private static void registerUser(StandInServer.Exchange ex) throws Exception {
        Map<String, String> params = signed(ex);
        String identity = params.get("identity_url");
        if (identity == null || identity.isEmpty() || identity.equals("null")) {
            Shell.error(ex, 422, "identity_url is required");
            return;
        }
        JsonObject account;
        synchronized (identities) {
            account = identities.get(identity);
            if (account == null) {
                JsonArray data = StandInServer.json("social/accounts.json").getAsJsonObject().getAsJsonArray("accounts");
                account = new JsonObject();
                account.addProperty("id", data.get(data.size() - 1).getAsJsonObject().get("id").getAsInt() + identities.size() + 1);
                account.addProperty("name", params.get("name"));
                account.addProperty("email", params.get("email"));
                identities.put(identity, account);
            }
        }
        ex.json(200, user(account));
    }

    /** videomore's user: id, name and avatars (the account's picture, or the default one). */
    private static JsonObject user(JsonObject account) {
        JsonObject user = new JsonObject();
        user.add("id", account.get("id"));
        user.add("name", account.get("name"));
        String avatar = "http://videomore.ru/images/users/"
                + (account.has("avatar") ? account.get("avatar").getAsString() : "default.png");
        for (String size : new String[]{"small", "normal", "large"}) user.addProperty(size + "_avatar_url", avatar);
        return user;
    }

    /** The OAuth parameters of the request's Authorization header. */
    private static Map<String, String> oauth(StandInServer.Exchange ex) {
        Map<String, String> params = new HashMap<>();
        String header = ex.header("Authorization");
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
        while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        return params;
    }

    /** The account of the request's access token, or null after answering 401. */
    private static JsonObject twitterAccount(StandInServer.Exchange ex) throws Exception {
        // Only the presence of the access token is checked; the request's signature and token
        // secret are never verified, unlike Twitter.
        JsonObject account = accessTokens.get(String.valueOf(oauth(ex).get("oauth_token")));
        if (account == null) twitterError(ex, 401, 89, "Invalid or expired token");
        return account;
    }

    private static JsonObject twitterUser(JsonObject account) {
        JsonObject user = account.deepCopy();
        user.addProperty("id_str", account.get("id").getAsString());
        // Every user gets the same fixed creation time rather than the account's own.
        user.addProperty("created_at", "Mon Sep 01 10:00:00 +0000 2014");
        return user;
    }

    private static void twitterError(StandInServer.Exchange ex, int status, int code, String message) throws Exception {
        ex.json(status, "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
    }

    /** A new status with the text posted (form field or multipart part "status"), and its media when given. */
    private static void tweet(StandInServer.Exchange ex, boolean withMedia) throws Exception {
        JsonObject account = twitterAccount(ex);
        if (account == null) return;
        Map<String, String> form = new HashMap<>();
        int media = 0;
        if (withMedia) {
            String boundary = ex.header("Content-Type").replaceFirst(".*boundary=", "");
            String body = new String(ex.body, StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + Pattern.quote(boundary))) {
                Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
                int start = part.indexOf("\r\n\r\n");
                if (!name.find() || start < 0) continue;
                String value = part.substring(start + 4, Math.max(start + 4, part.length() - 2));
                if (name.group(1).startsWith("media")) {
                    media = value.length();
                } else {
                    form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            StandInServer.Exchange.parseForm(new String(ex.body, StandardCharsets.UTF_8), form);
        }
        if (form.get("status") == null || (withMedia && media == 0)) {
            twitterError(ex, 403, 189, "Missing status or media");
            return;
        }
        JsonObject status = new JsonObject();
        // The status id is a small number from the counter also used for tokens and sessions, and
        // the creation time below is fixed rather than the time of posting, unlike Twitter's
        // statuses.
        int id = next();
        status.addProperty("id", id);
        status.addProperty("id_str", String.valueOf(id));
        status.addProperty("text", form.get("status"));
        status.addProperty("created_at", "Mon Sep 01 10:00:00 +0000 2014");
        status.add("user", twitterUser(account));
        ex.json(200, status);
    }
}
