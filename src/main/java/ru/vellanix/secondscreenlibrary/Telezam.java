/*
 * Static client state and request helpers for a TV second-screen service: it builds signed query
 * URLs for the channel, schedule, program and recommendation endpoints, and runs
 * record-then-recognize. init must run first, because it stores pid, secret and an optional uid,
 * loads or creates a persistent session id, sets the cache directory and restores Configuration
 * from SharedPreferences. The get methods put their arguments into a sorted map, and createUrl
 * adds identity, a random value and a signature before Sender.sendRequest returns the response
 * text. saveConfiguration and saveLocalData write Configuration back to the same preferences under
 * the same keys that restoreConfiguration reads.
 */
package ru.vellanix.secondscreenlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public final class Telezam {

    private static final String TAG = "Telezam";

    /**
     * Replaced with a new recorder on every recordAndRecognize call that passes the configuration
     * check.
     */
    static FixedLengthWavRecorder currentRecorder;
    
    /**
     * Null until init runs, so every method that reads or writes settings requires init first.
     */
    static SharedPreferences preferences;
    static String sid;
    static String uid;
    /**
     * Becomes true only when init receives a non-null uid, and no shown code sets it back, so a
     * later init with null keeps the earlier uid in requests.
     */
    private static boolean withUid = false;

    static long lastRecognizeRequestTime;
    static String secret;
    static String pid;
    /**
     * Query parameter names; their alphabetical order decides the order in the signed string.
     */
    static final String FIELDS = "fields";
    static final String UID = "uid";
    static final String SID = "sid";
    static final String PID = "pid";
    static final String SIGN = "sign";
    static final String RAND = "rand";
    public static final String VERSION = "android_4";
    static final String BASE_URL = "http://api.tvservice.example/";
    static final String CONFIG_URL = BASE_URL + "config/show.json";
    
    private static final String TELEZAM_SETTINGS = "TelezamSettings";
    private static final String TELEZAM_SID = "telezamSid";
    private static final String TELEZAM_CONFIG_EPISODES = "telezamConfigEpisodes";
    private static final String TELEZAM_CONFIG_UPDATE_TIME = "telezamConfigUpdateTime";
    private static final String TELEZAM_CONFIG_RECORD_TIME = "telezamConfigRecordTime";
    private static final String TELEZAM_CONFIG_SEND_DELAY = "telezamConfigSendDelay";
    private static final String TELEZAM_CONFIG_IS_WAV = "telezamConfigIsWav";
    private static final String TELEZAM_CONFIG_FP_TYPE = "telezamConfigFpType";
    private static final String TELEZAM_CONFIG_LIFE_TIME = "telezamConfigLifeTime";
    private static final String TELEZAM_CONFIG_REQUESTS_DELAY = "telezamConfigRequestsDelay";
    private static final String TELEZAM_CONFIG_SEND_URL = "telezamConfigSendUrl";
    
    /**
     * Absolute cache directory path set by init; generatePath builds every episode file path under
     * it.
     */
    static String directory;
    
    static final String GET_NOW = "now.json?";
    static final String GET_CHANNELS = "channels.json?";
    static final String GET_CHANNEL = "channel.json?";
    static final String GET_PROGRAM = "program.json?";
    static final String GET_SCHEDULE = "schedule.json?";    
    static final String GET_RECOMENDATIONS = "recomendations.json?";
    static final String RECOGNIZE = "recognition.json?";
    
    static final String CHANNEL_ID = "channel_id";
    static final String EID = "eid";
    static final String PROGRAM_ID = "program_id";

    public static final String FIELD_CHANNEL = "channel";
    public static final String FIELD_EID = "eid";
    public static final String FIELD_GENRE = "genre";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SERIES = "series";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESC = "desc";
    public static final String FIELD_IMAGE = "image";
    public static final String FIELD_BRANDING = "branding";
    public static final String FIELD_REVIEWS = "reviews";
    public static final String FIELD_NEAR = "near";
    public static final String FIELD_LOGO = "logo";
    public static final String FIELD_ONAIR = "onair";
    public static final String FIELD_TIME = "time";
    public static final String FIELD_IMAGES = "images";
    public static final String FIELD_PERSONS = "persons";
    public static final String FIELD_VIDEOS = "videos";
    public static final String FIELD_RATINGS = "ratings";
    
    static final String FPTYPE = "fp_type";
    static final String ISWAV = "is_wav";
    
    static final String FINGERPRINT_SUFFIX = "fp";
    static final String SIGNATURE_SUFFIX = "sign";

    public static volatile String lastHttpRequest = ""; 
    
    public static void init(Context context, String pid, String secret) {
        init(context, pid, secret, null);
    }
    
    public static void init(Context context, String pid, String secret, String uid) {
        Telezam.pid = pid;
        Telezam.secret = secret;
        // A null uid leaves uid and withUid as they were, so the uid parameter is then omitted
        // from URLs.
        if (null != uid) {
            withUid = true;
            Telezam.uid = uid;
        }
        preferences = context.getSharedPreferences(TELEZAM_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The generated id is used only when no sid is stored yet, so the session id stays the
        // same across launches once the first init has committed it.
        sid = preferences.getString(TELEZAM_SID, Utils.generateId());
        editor.putString(TELEZAM_SID, sid);
        // commit writes synchronously, so the sid is on disk before any request uses it.
        editor.commit();
        directory = context.getCacheDir().getAbsolutePath();
        // Must come after preferences and directory are set, since restoring reads both.
        restoreConfiguration();
    }
    
    /**
     * For example, directory "/cache", episode "e1" and suffix "fp" give "/cache/e1.fp".
     */
    static String generatePath(String episode, String suffix) {
        return String.format("%s/%s.%s", directory, episode, suffix);
    }
    
    /**
     * Null or empty fields omit the fields parameter, and otherwise the names are sent
     * comma-joined.
     */
    public static String getLive(String[] fields) {
        SortedMap<String, String> sm = new TreeMap<>();
        if (fields != null && fields.length > 0 ) {
            sm.put(FIELDS, Utils.arrayToString(fields));
        }
        return Sender.sendRequest(createUrl(GET_NOW, sm));
    }
    
    public static String getChannels() {
        return Sender.sendRequest(createUrl(GET_CHANNELS, null));
    }
    
    public static String getSchedule(String channelId, String[] fields) {
        SortedMap<String, String> sm = new TreeMap<>();
        sm.put(CHANNEL_ID, channelId);
        if (fields != null && fields.length > 0 ) {
            sm.put(FIELDS, Utils.arrayToString(fields));
        }
        return Sender.sendRequest(createUrl(GET_SCHEDULE, sm));
    }
    
    public static String getSchedules(String[] fields) {
        SortedMap<String, String> sm = new TreeMap<>();
        if (fields != null && fields.length > 0 ) {
            sm.put(FIELDS, Utils.arrayToString(fields));
        }
        return Sender.sendRequest(createUrl(GET_SCHEDULE, sm));
    }
    
    public static String getChannelInfo(String channelId, String[] fields) {
       
        SortedMap<String, String> sm = new TreeMap<>();
        sm.put(CHANNEL_ID, channelId);
        if (fields != null && fields.length > 0 ) {
            sm.put(FIELDS, Utils.arrayToString(fields));
        }
        return Sender.sendRequest(createUrl(GET_CHANNEL, sm));
    }
    
    /**
     * This and the next two methods all call program.json and differ only in the key: eid,
     * channel_id or program_id.
     */
    public static String getProgramInfoOnBroadcast(String eid, String[] fields) {
        SortedMap<String, String> sm = new TreeMap<>();
        sm.put(EID, eid);
        if (fields != null && fields.length > 0 ) {
            sm.put(FIELDS, Utils.arrayToString(fields));
        }
        return Sender.sendRequest(createUrl(GET_PROGRAM, sm));
    }

    public static String getProgramInfoOnChannelNow(String channelId, String[] fields) {
        SortedMap<String, String> sm = new TreeMap<>();
        sm.put(CHANNEL_ID, channelId);
        if (fields != null && fields.length > 0 ) {
            sm.put(FIELDS, Utils.arrayToString(fields));
        }
        return Sender.sendRequest(createUrl(GET_PROGRAM, sm));
    }

    public static String getProgramInfo(String programId, String[] fields) {
        SortedMap<String, String> sm = new TreeMap<>();
        sm.put(PROGRAM_ID, programId);
        if (fields != null && fields.length > 0 ) {
            sm.put(FIELDS, Utils.arrayToString(fields));
        }
        return Sender.sendRequest(createUrl(GET_PROGRAM, sm));
    }

    public static String getRecommendations(String[] fields) {
        SortedMap<String, String> sm = new TreeMap<>();
        if (fields != null && fields.length > 0 ) {
            sm.put(FIELDS, Utils.arrayToString(fields));
        }
        return Sender.sendRequest(createUrl(GET_RECOMENDATIONS, sm));
    }
    
    /**
     * Recognition requests go to the configurable Configuration.send_url and all others go to
     * BASE_URL. Each type constant ends in "?", so the query string follows it directly.
     */
    static String createUrl(String type, SortedMap<String, String> params ) {
        return RECOGNIZE.equals(type) ? createUrl(Configuration.send_url, type, params) : 
            createUrl(BASE_URL, type, params);
    }
    
    /**
     * Adds pid, sid, uid when enabled, and rand to the given map, which changes the caller's map.
     * It then signs the result.
     */
    private static String createUrl(String host, String type, SortedMap<String, String> params) {
        // Makes sure that host and type join with exactly one slash when the host lacks a trailing
        // one.
        if (!host.endsWith("/")) {
            host += "/";
        }
        Random rand = new SecureRandom();
        if (params == null) {
            params = new TreeMap<>();
        }
        params.put(PID, pid);
        params.put(SID, sid);
        if (withUid) {
            params.put(UID, uid);
        }
        // A non-negative random value below Integer.MAX_VALUE, so two otherwise identical requests
        // get different signatures.
        params.put(RAND, rand.nextInt(Integer.MAX_VALUE)+"");
        
        String param = "";
        // TreeMap iterates in key order, which keeps the signed string reproducible. For example,
        // {fields=title, pid=p, rand=7, sid=s} becomes "fields=title&pid=p&rand=7&sid=s&".
        for (Map.Entry<String, String> entry : params.entrySet()) {
          param += entry.getKey() + "=" + entry.getValue() + "&";
        }
        // The hash covers the parameter string, including its trailing "&", followed by the
        // secret. The secret never appears in the URL, and the trailing "&" lets "sign=" follow
        // directly.
        String hash = Utils.md5(param + secret);
        return host + type + param + SIGN + "=" + hash;
    }
    
    /**
     * Blocks while recording for Configuration.record_time and then while recognizing. A failed
     * configuration check or any recorder result other than "ok" returns an error JSON string
     * instead.
     */
    public static String recordAndRecognize(String filename, String[] fields) {
        String json = "";
        
        if (Configuration.checkAndUpdate() == Configuration.NO_ERRORS) {
            currentRecorder = new FixedLengthWavRecorder();
            String result = currentRecorder.record(filename, Configuration.record_time);
            if (!result.equals("ok")) {
                json = Utils.makeErrorJson(result);
            } else {
                json = Recognizer.recognize(filename, fields);
            }
        } else {
            json = Utils.makeErrorJson("Configuration out of date");
        }

        return json;
    }
    
    /**
     * Rebuilds Configuration from preferences. An episode is kept only if both its fingerprint and
     * signature files still exist in directory.
     */
    static void restoreConfiguration() {
        
        //Restore local_data
        String[] episodesIds = preferences.getString(TELEZAM_CONFIG_EPISODES, "").split(",");
        Map<String, Configuration.Episode> local_data = new LinkedHashMap<String, Configuration.Episode>(episodesIds.length);
        
        for (String id : episodesIds) {
            File fp = new File(generatePath(id, FINGERPRINT_SUFFIX));
            File sign = new File(generatePath(id, SIGNATURE_SUFFIX));
            // A half-present pair is discarded, and whichever file exists is deleted on a
            // background thread.
            if (!fp.exists() || !sign.exists()) {
                Utils.clean(fp, sign);
            } else {
                Configuration.Episode e = new Configuration.Episode();
                // Each episode's file_time is stored under its own id as the preference key, and
                // defaults to 0.
                e.file_time = preferences.getLong(id, 0);
                e.fingerprint = fp.getAbsolutePath();
                e.signature = sign.getAbsolutePath();
                local_data.put(id, e);
            }
        }
        // The map is built unlocked and merged under the lock, which keeps the lock on the shared
        // local_data short. putAll overwrites entries with the same id.
        synchronized (Configuration.local_data) {
            Configuration.local_data.putAll(local_data);
        }

        //Restore config
        Configuration.lastUpdateTime = preferences.getLong(TELEZAM_CONFIG_UPDATE_TIME, 0);
        Configuration.record_time = preferences.getInt(TELEZAM_CONFIG_RECORD_TIME, 0);
        Configuration.send_delay = preferences.getLong(TELEZAM_CONFIG_SEND_DELAY, 0);
        Configuration.is_wav = preferences.getInt(TELEZAM_CONFIG_IS_WAV, 0);
        Configuration.fp_type = preferences.getInt(TELEZAM_CONFIG_FP_TYPE, 0);
        Configuration.config_lifetime = preferences.getLong(TELEZAM_CONFIG_LIFE_TIME, 0);
        Configuration.requests_delay = preferences.getLong(TELEZAM_CONFIG_REQUESTS_DELAY, 0);
        Configuration.send_url = preferences.getString(TELEZAM_CONFIG_SEND_URL, BASE_URL);
    }
    
    static void saveConfiguration() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(TELEZAM_CONFIG_UPDATE_TIME, Configuration.lastUpdateTime);
        editor.putInt(TELEZAM_CONFIG_RECORD_TIME, Configuration.record_time);
        editor.putLong(TELEZAM_CONFIG_SEND_DELAY, Configuration.send_delay);
        editor.putInt(TELEZAM_CONFIG_IS_WAV, Configuration.is_wav);
        editor.putInt(TELEZAM_CONFIG_FP_TYPE, Configuration.fp_type);
        editor.putLong(TELEZAM_CONFIG_LIFE_TIME, Configuration.config_lifetime);
        editor.putLong(TELEZAM_CONFIG_REQUESTS_DELAY, Configuration.requests_delay);
        editor.putString(TELEZAM_CONFIG_SEND_URL, Configuration.send_url);
        editor.commit();
    }
    
    /**
     * Holds the local_data lock for the whole write, so the saved id list and file times come from
     * one consistent view.
     */
    static void saveLocalData() {
        log("Save local_data");
        synchronized (Configuration.local_data) {
            SharedPreferences.Editor editor = preferences.edit();
            // The ids are joined in the map's iteration order, which restoreConfiguration splits
            // back on ",".
            editor.putString(TELEZAM_CONFIG_EPISODES, TextUtils.join(",", Configuration.local_data.keySet()));
            for (Map.Entry<String, Configuration.Episode> e : Configuration.local_data.entrySet()) {
                // Only changed file times are written, which avoids rewriting unchanged keys.
                if (preferences.getLong(e.getKey(), 0) != e.getValue().file_time) {
                    editor.putLong(e.getKey(), e.getValue().file_time);
                }
            }
            editor.commit();
        }
    }
    
    // Logging is disabled
    static void log(String message) {
    }
}
