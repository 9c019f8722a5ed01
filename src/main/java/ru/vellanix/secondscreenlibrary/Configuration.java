/*
 * Downloads and caches the app's remote configuration, and keeps a local copy of each reference
 * file pair listed in it. `checkAndUpdate` re-fetches the JSON only once `config_lifetime` has
 * passed since `lastUpdateTime`. `update` copies the scalar settings into static fields and
 * compares the listed episodes against `local_data`. It starts a `DownloadTask` for each new or
 * changed episode and deletes the files of episodes no longer listed. Each task downloads the
 * fingerprint and signature files through `upstream`, then either registers the episode in
 * `local_data` or drops it. `local_data` is shared with `Recognizer` and is always accessed under
 * its own monitor.
 */
package ru.vellanix.secondscreenlibrary;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Configuration {
    private static final String TAG = "Configuration";
    /**
     * Pause applied by `sleepThread`, so every failing `update` or `upstream` call returns only
     * after about this many milliseconds.
     */
    private static final int ERROR_TIMEOUT = 3000; //milliseconds
    static final int NO_ERRORS = 0;
    static final int PARSE_ERROR = 1;
    static final int IO_ERROR = 2;
    static final int BAD_URL_ERROR = 3;
    static final int UNDEFINED_ERROR = 4;
    /**
     * Compared with `System.currentTimeMillis()` differences in `Recognizer`, so it is treated as
     * milliseconds, like `requests_delay` and `config_lifetime`.
     */
    static long send_delay;
    static int record_time;
    /**
     * 0 means `Recognizer.recognize` fingerprints the recording and sends the fingerprint; any
     * other value sends the WAV file itself.
     */
    static int is_wav;
    /**
     * 0 selects the old fingerprint algorithm, 1 the new one, and -1 makes `recognize` answer "Not
     * found" without contacting the server.
     */
    static int fp_type;
    static String send_url;
    static long config_lifetime;
    static long requests_delay;
    /**
     * Insertion-ordered map from episode id to cached files; `Recognizer` only ever searches the
     * first entry.
     */
    static final Map<String, Episode> local_data = new LinkedHashMap<>(1);
    static long lastUpdateTime;
    /**
     * Paths of one episode's downloaded fingerprint and signature files, plus the server's
     * `file_time` they correspond to. The fields are volatile because they are written by `update`
     * and the download task and read by recognizer threads. A non-null `task` means a download is
     * still running.
     */
    static class Episode {
        volatile String fingerprint;
        volatile String signature;
        volatile long file_time;
        volatile DownloadTask task;
    }
    static class DownloadTask extends AsyncTask<Object, Object, Object> {
        private DownloadTask() {}

        /**
         * Expects `params[0]` to be the episode's JSON entry (with "id", "url_fp", "url_sign") and
         * `params[1]` to be its `Episode`.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Episode episode = null;
            try {
                JSONObject ep = (JSONObject) params[0];
                String id = ep.getString("id");
                episode = (Episode) params[1];
                // Short-circuit `||`: if the fingerprint download fails, the signature is not
                // attempted; either failure counts as a failed episode.
                if( (upstream(episode.fingerprint, ep.getString("url_fp")) != Configuration.NO_ERRORS) || (upstream(episode.signature, ep.getString("url_sign")) != Configuration.NO_ERRORS) ) {
                    synchronized (Configuration.local_data) {
                        // Looks the id up again under the lock, because a brand-new episode is not
                        // in the map yet and only an earlier registered entry must be cleaned and
                        // removed.
                        episode = Configuration.local_data.get(id);
                        if(episode!=null) {
                            Utils.clean(episode.fingerprint, episode.signature);
                            Configuration.local_data.remove(id);
                        }
                    }
                } else {
                    synchronized (Configuration.local_data) {
                        // New episodes become visible to `Recognizer` only here, after both files
                        // have been written.
                        Configuration.local_data.put(id, episode);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Clearing `task` is what `Recognizer` checks before trusting the files, so it
                // must happen on every path; `saveLocalData` likewise runs on success and failure.
                if(episode!=null) episode.task = null;
                Telezam.saveLocalData();
            }
            return null;
        }
    }
    /**
     * For example, with `lastUpdateTime` = 1,000,000 and `config_lifetime` = 60,000, no request is
     * made until the clock passes 1,060,000 ms. Otherwise it returns `NO_ERRORS` at once.
     */
    static int checkAndUpdate() {
        Telezam.log("check configuration");
        if (System.currentTimeMillis() > (lastUpdateTime + config_lifetime)) {
            Telezam.log("configuration out of date, updating...");
            return update();
        }
        return NO_ERRORS;
    }
    /**
     * Fetches and applies the whole configuration, returning one of the error codes. A failure at
     * any point leaves any fields already assigned changed and keeps the old `lastUpdateTime`, so
     * the next `checkAndUpdate` retries.
     */
    static int update() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://config.service.example/config/app.json");
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024*1024];
            int i;
            // Reads until `read` reports no more bytes; the buffer accumulates the whole response
            // before parsing.
            while ( (i =  is.read(data)) > 0 ) {
                buffer.write(data, 0, i);
            }
            buffer.close();
            is.close();
            connection.disconnect();
            connection = null;
            String json = new String(buffer.toByteArray());
            JSONObject mConfiguration = new JSONObject(json);
            record_time = mConfiguration.getInt("record_time");
            send_delay = mConfiguration.getLong("send_delay");
            is_wav = mConfiguration.getInt("is_wav");
            fp_type = mConfiguration.getInt("fp_type");
            config_lifetime = mConfiguration.getLong("config_lifetime");
            requests_delay = mConfiguration.getLong("requests_delay");
            send_url = mConfiguration.getString("send_url");
            JSONArray ld = mConfiguration.getJSONArray("local_data");
            // Starts as every cached id; ids still listed by the server are removed from it, so
            // what remains is stale. Example: cached {a,b}, server lists a and c, so c is
            // downloaded, a is kept and b is deleted.
            Set<String> keysForDelete;
            synchronized (local_data) {
                keysForDelete = new HashSet<>(local_data.keySet());
            }
            Telezam.log("All keys: " + TextUtils.join(",", keysForDelete).toString());
            if(ld!=JSONObject.NULL) for(int j=0; j<ld.length(); ++j) {
                JSONObject ep = ld.getJSONObject(j);
                String id = ep.getString("id");
                // Ids are used to build file paths, so any id containing a path separator, empty,
                // "." or ".." is ignored. Such an id is also never removed from `keysForDelete`.
                if (!isFileNameComponent(id)) {
                    Telezam.log("Skip episode with id: " + id);
                    continue;
                }
                Episode episode;
                synchronized (local_data) {
                    episode = local_data.get(id);
                }
                if(episode!=null) {
                    long ft = ep.getLong("file_time");
                    // A changed `file_time` means the server files changed: the running task is
                    // cancelled and a fresh download replaces it.
                    if(episode.file_time != ft) {
                        if(episode.task!=null) episode.task.cancel(true);
                        episode.file_time = ep.getLong("file_time");
                        episode.task = new DownloadTask();
                        episode.task.execute(ep, episode);
                    }
                    keysForDelete.remove(id);
                } else {
                    // New episodes are not put into `local_data` here; their `DownloadTask` adds
                    // them only after a successful download.
                    episode = new Episode();
                    episode.fingerprint = Telezam.generatePath(id, "fp");
                    episode.signature = Telezam.generatePath(id, "sign");
                    episode.file_time = ep.getLong("file_time");
                    episode.task = new DownloadTask();
                    episode.task.execute(ep, episode);
                }
            }
            Telezam.log("Keys for delete: "+ TextUtils.join(",", keysForDelete).toString());
            Episode episode;
            // Each removal re-checks the map under the lock, since a download task may have
            // removed the entry already.
            for(String k: keysForDelete) {
                synchronized (local_data) {
                    episode = local_data.get(k);
                    if(episode != null) {
                        Utils.clean(episode.fingerprint, episode.signature);
                        local_data.remove(k);
                    }
                }
            }
            // Set only after everything succeeded, so the lifetime window restarts from this
            // moment.
            lastUpdateTime = System.currentTimeMillis();
            Telezam.saveConfiguration();
            Telezam.saveLocalData();
        } catch (IOException e) {
            e.printStackTrace();
            sleepThread();
            return Configuration.IO_ERROR;
        } catch (JSONException e) {
            e.printStackTrace();
            sleepThread();
            return Configuration.PARSE_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            sleepThread();
            return Configuration.UNDEFINED_ERROR;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return Configuration.NO_ERRORS;
    }
    /**
     * Downloads `url` into `filename`, returning `NO_ERRORS` or an error code. Mode "rws" writes
     * content and metadata synchronously. `setLength(0)` truncates the file so a shorter download
     * leaves no old tail.
     */
    static int upstream(String filename, String url) {
        HttpURLConnection connection = null;
        RandomAccessFile raf = null;
        try {
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            raf = new RandomAccessFile(filename, "rws");
            raf.setLength(0);
            InputStream is = connection.getInputStream();
            byte[] data = new byte[1024 * 1024];
            int i;
            while ((i = is.read(data)) > 0) {
                raf.write(data, 0, i);
            }
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            sleepThread();
            return BAD_URL_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            sleepThread();
            return IO_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            sleepThread();
            return UNDEFINED_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return NO_ERRORS;
    }
    /**
     * Builds a human-readable dump of the settings and cached episodes for logging; keys are
     * unquoted, so it is not strict JSON.
     */
    static String getString() {
        StringBuilder s = new StringBuilder(1024);
        s.append("\n{")
                .append("record_time: ").append(record_time).append(",\n")
                .append("is_wav: ").append(is_wav).append(",\n")
                .append("fp_type: ").append(fp_type).append(",\n")
                .append("send_delay: ").append(send_delay).append(",\n")
                .append("send_url: ").append(send_url).append(",\n")
                .append("config_lifetime: ").append(config_lifetime).append(",\n")
                .append("requests_delay: ").append(requests_delay).append(",\n")
                .append("local_data:").append("[");
         synchronized (local_data) {
            for (Map.Entry<String, Episode> e : local_data.entrySet()) {
                s.append(e.getKey()).append(": ").append("{")
                        .append(" fingerprint: ").append(e.getValue().fingerprint).append(",")
                        .append(" signature: ").append(e.getValue().signature).append(",")
                        .append(" file_time: ").append(e.getValue().file_time).append("}");
            }
        }
        s.append("]}\n");
        return s.toString();
    }
    /**
     * Accepts only non-empty names that `File` treats as a single path component, so `new
     * File(id).getName()` must equal `id`.
     */
    private static boolean isFileNameComponent(String id) {
        return id != null && !id.isEmpty() && !".".equals(id) && !"..".equals(id)
                && new File(id).getName().equals(id);
    }
    private static void sleepThread() {
        try {
            Thread.sleep(ERROR_TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
