/*
 * Identifies which reference content a recording matches, using native fingerprint code loaded in
 * the static initializer. Both entry points first refresh `Configuration`. They try a local search
 * against the first cached episode in `Configuration.local_data` once its download has finished.
 * Otherwise they send a fingerprint, or the raw WAV, to the recognition service through `Sender`.
 * Requests are paced by `Configuration.requests_delay` after `Telezam.lastRecognizeRequestTime`
 * and by `Configuration.send_delay` after the call began. `stableRecognize` computes both
 * fingerprint types, the new one on a background thread, and sends the second only if the first
 * answer looks empty or erroneous.
 */
package ru.vellanix.secondscreenlibrary;

import java.io.File;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public final class Recognizer {
    private static final String TAG = "Recognizer";
    private static final int FINGERPRINT_OLD_ALGORITHM = 0;
    private static final int FINGERPRINT_NEW_ALGORITHM = 1;
    /**
     * A non-negative result is treated as a match and passed to `Utils.makeResponseJson` together
     * with the episode id.
     */
    public static native int searchFingerprint(String fingerprintFile, String signatureFile, String fileName);
    private static native int createSignature(String fingerprintFile, String signatureFile);
    public static native int createFingerprint(int type, String wavFile, String fingerprintFile);
    /**
     * Returns the JSON string from the local match, the server, or an error built by
     * `Utils.makeErrorJson`.
     */
    public static String recognize(String wavFile, String[] fields) {
    	Telezam.log("start recognize algorithm");
        final long startTime = System.currentTimeMillis();
        int checkConfig = Configuration.checkAndUpdate();
        if (checkConfig != Configuration.NO_ERRORS) {
            return Utils.makeErrorJson("Configuration out of date");
        }
        Telezam.log("Configuration.checkAndUpdate() return 0");
        Telezam.log("Configuration.is_wav = " + Configuration.is_wav);
        Telezam.log("Configuration.fp_type = " + Configuration.fp_type);
        Telezam.log("Configuration.requests_delay = " + Configuration.requests_delay);
        Telezam.log("Configuration.send_delay = " + Configuration.send_delay);
        Telezam.log("Configuration.record_time = " + Configuration.record_time);
        String fileName;
        if (Configuration.is_wav == 0) {
            fileName = wavFile + ".fp";
            // Stays -1 unless the local search ran, which lets the old-algorithm branch below skip
            // a second `createFingerprint`.
            int fp_resp = -1;
            // The native search runs under the map's lock, so `update` and `DownloadTask` cannot
            // remove this entry from the map meanwhile.
            synchronized (Configuration.local_data) {
                Telezam.log("Configuration.local_data.size() = " + Configuration.local_data.size());
                if (Configuration.local_data.size() > 0) {
                    Map.Entry<String, Configuration.Episode> entry = Configuration.local_data.entrySet().iterator().next();
                    // A null task means both files of this episode finished downloading.
                    if(entry.getValue().task==null) {
                        Telezam.log("Try local search");
                        fp_resp = createFingerprint(FINGERPRINT_OLD_ALGORITHM, wavFile, fileName);
                        int r = searchFingerprint(entry.getValue().fingerprint, entry.getValue().signature, fileName);
                        if (r >= 0) {
                            clean(wavFile, fileName);
                            // Elapsed time plus `record_time`, truncated to whole seconds: 1500 ms
                            // of processing plus 4100 ms of recording gives 5.
                            return Utils.makeResponseJson(entry.getKey(), r, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime + Configuration.record_time));
                        } else {
                            Telezam.log("Local search no result");
                        }
                    } else {
                        Telezam.log("Local data not load...");
                    }
                }
            }
            if (Configuration.fp_type == FINGERPRINT_NEW_ALGORITHM) {
                fp_resp = createFingerprint(FINGERPRINT_NEW_ALGORITHM, wavFile, fileName);
            } else if (Configuration.fp_type == FINGERPRINT_OLD_ALGORITHM) {
                // the old-algorithm fingerprint may already exist from the local search
                if (fp_resp != 0) {
                    fp_resp = createFingerprint(FINGERPRINT_OLD_ALGORITHM, wavFile, fileName);
                }
            } else if (Configuration.fp_type == -1) {
                return Utils.makeErrorJson("Not found");
            }
        } else {
            fileName = wavFile;
        }
        // Example: last request at 10,000 with `requests_delay` 5,000 gives 15,000; start 12,000
        // plus `send_delay` 2,000 gives 14,000. If it is now 13,000, the thread sleeps 2,000 ms.
        long timeForRequest = Math.max((Telezam.lastRecognizeRequestTime + Configuration.requests_delay), (Configuration.send_delay + startTime));
        long currentTime = System.currentTimeMillis();
        if (timeForRequest > currentTime) {
            Telezam.log("sleep " + (timeForRequest - currentTime) + " ms");
            try {
                Thread.sleep((timeForRequest - currentTime));
            } catch (Exception e) {
            }
        }
        // A `TreeMap` keeps the query parameters ordered by key.
        SortedMap<String, String> sm = new TreeMap<>();
        sm.put("is_wav", String.valueOf(Configuration.is_wav));
        sm.put("fp_type", String.valueOf(Configuration.fp_type));
        if (fields != null && fields.length > 0) {
            sm.put("fields", Utils.arrayToString(fields));
        }
        String url = Telezam.createUrl("recognition.json?", sm);
        String result_json = Sender.send(fileName, url);
        // Stamped after the response, so the next call's delay counts from the end of this
        // request.
        Telezam.lastRecognizeRequestTime = System.currentTimeMillis();
        clean(wavFile, fileName);
        return result_json;
    }
    /**
     * Like `recognize`, but ignores `is_wav` and `fp_type` and always sends the old-algorithm
     * fingerprint first.
     */
    public static String stableRecognize(String wavFile, String[] fields) {
        Telezam.log("start stable recognize algorithm");
        final long startTime = System.currentTimeMillis();
        int checkConfig = Configuration.checkAndUpdate();
        if (checkConfig != Configuration.NO_ERRORS) {
            return Utils.makeErrorJson("Configuration out of date");
        }
        final String fileNameOld = wavFile + ".fp0";
        final String fileNameNew = wavFile + ".fp1";
        // Computed synchronously because both the local search and the first request need it; the
        // new-algorithm file is built in parallel.
        createFingerprint(FINGERPRINT_OLD_ALGORITHM, wavFile, fileNameOld);
        Thread taskForSecondAlgorithm = new Thread(new Runnable() {
            @Override
            public void run() {
                createFingerprint(FINGERPRINT_NEW_ALGORITHM, wavFile, fileNameNew);
            }
        });
        taskForSecondAlgorithm.start();
        synchronized (Configuration.local_data) {
            if (Configuration.local_data.size() > 0) {
                Map.Entry<String, Configuration.Episode> entry = Configuration.local_data.entrySet().iterator().next();
                if (entry.getValue().task == null) {
                    int r = searchFingerprint(entry.getValue().fingerprint, entry.getValue().signature, fileNameOld);
                    if (r >= 0) {
                        // The join waits for the background thread to finish writing its file
                        // before the files are handed to `clean`.
                        joinThread(taskForSecondAlgorithm);
                        clean(wavFile, fileNameNew, fileNameOld);
                        return Utils.makeResponseJson(entry.getKey(), r, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime + Configuration.record_time));
                    } else {
                        Telezam.log("Local search no result");
                    }
                } else {
                    Telezam.log("Local data not load...");
                }
            }
        }
        long timeForRequest = Math.max((Telezam.lastRecognizeRequestTime + Configuration.requests_delay), (Configuration.send_delay + startTime));
        long currentTime = System.currentTimeMillis();
        if (timeForRequest > currentTime) {
            Telezam.log("sleep " + (timeForRequest - currentTime) + " ms");
            try {
                Thread.sleep((timeForRequest - currentTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SortedMap<String, String> sm = new TreeMap<>();
        sm.put("is_wav", String.valueOf(0));
        sm.put("fp_type", String.valueOf(FINGERPRINT_OLD_ALGORITHM));
        if (fields != null && fields.length > 0) {
            sm.put("fields", Utils.arrayToString(fields));
        }
        String url = Telezam.createUrl("recognition.json?", sm);
        String result_json = Sender.send(fileNameOld, url);
        // A null, empty or "error"-containing answer triggers the second request with the
        // new-algorithm fingerprint.
        if ((result_json == null || result_json.equals("") || result_json.contains("error"))) {
            if(joinThread(taskForSecondAlgorithm)) {
                sm.put("fp_type", String.valueOf(FINGERPRINT_NEW_ALGORITHM));
                url = Telezam.createUrl("recognition.json?", sm);
                result_json = Sender.send(fileNameNew, url);
            }
        }
        Telezam.lastRecognizeRequestTime = System.currentTimeMillis();
        clean(wavFile, fileNameNew, fileNameOld);
        return result_json;
    }
    /**
     * Returns false only if waiting was interrupted; a thread that already ended counts as joined.
     */
    static boolean joinThread(Thread thread) {
        if (thread.isAlive()) {
            try {
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    /**
     * `deleteOnExit` only schedules deletion when the JVM ends, so the files stay on disk until
     * then.
     */
    static void clean(String ...files) {
        for (String f: files) {
            new File(f).deleteOnExit();
        }
    }
    /**
     * Falls back to 4100 ms when the configuration cannot be refreshed.
     */
    public static long getRequiredRecordTime() {
        if (Configuration.checkAndUpdate() == Configuration.NO_ERRORS) {
            return Configuration.record_time;
        }
        return 4100;
    }
    /**
     * Fingerprints `wavFile` with the given algorithm into `outFile` and sends it, without local
     * search or pacing. A non-null `addr` selects the three-argument `Sender.send` with a fixed
     * address instead of a URL built by `Telezam.createUrl`.
     */
    public static String test(int fp_type, String wavFile, String outFile, String addr) {
        createFingerprint(fp_type, wavFile, outFile);
        String res = "";
        SortedMap<String, String> sm = new TreeMap<>();
        sm.put("is_wav", String.valueOf(0));
        sm.put("fp_type", String.valueOf(fp_type));
        if (addr != null) {
            res = Sender.send(outFile, "http://203.0.113.10:80/", addr);
        } else {
            res = Sender.send(outFile, Telezam.createUrl("recognition.json?", sm));
        }
        return res;
    }
    public static String test(int fp_type, String wavFile) {
        String res;
        // Negative `fp_type` sends the WAV itself with `is_wav`=1; otherwise the fingerprint goes
        // to `wavFile` plus ".fp" and the type number.
        if(fp_type> -1) {
            String outFile = wavFile + ".fp"+fp_type;
            createFingerprint(fp_type, wavFile, outFile);
            SortedMap<String, String> sm = new TreeMap<>();
            sm.put("is_wav", String.valueOf(0));
            sm.put("fp_type", String.valueOf(fp_type));
            String url = Telezam.createUrl("recognition.json?", sm);
            res = Sender.send(outFile, url);
        } else {
            String outFile = wavFile;
            SortedMap<String, String> sm = new TreeMap<>();
            sm.put("is_wav", String.valueOf(1));
            String url = Telezam.createUrl("recognition.json?", sm);
            res = Sender.send(outFile, url);
        }
        return res;
    }
    static {
        // Runs once when the class is initialized, so the native methods are bound before any of
        // them can be called.
        System.loadLibrary("WavToFingerprints");
    }
}
