/*
 * Static helpers used by Telezam: random ids, comma-joined field lists, the MD5 hex digest used
 * for request signing, small JSON strings, background deletion of episode files and duration
 * formatting.
 */
package ru.vellanix.secondscreenlibrary;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

class Utils {
    
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    
    /**
     * Builds a 12-character id from the 62-symbol alphabet, drawing each character with
     * SecureRandom.
     */
    static String generateId() {
        int ID_LENGTH = 12;
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(ID_LENGTH);
        for (int i = 0; i < ID_LENGTH; ++i) {
            sb.append(ALPHABET.charAt(rnd.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
    
    /**
     * ["title","desc"] gives "title,desc". An empty array would call substring(0, -1) and throw,
     * which is why callers check the length first.
     */
    static String arrayToString(String[] fields) {
        String fieldsString = "";
        for (int i = 0; i < fields.length; i++) {
            fieldsString += fields[i] + ",";
        }
        return fieldsString.substring(0, fieldsString.length()-1);
    }

    /**
     * Returns 32 lowercase hex characters, or null if the digest or the encoding throws.
     */
    static String md5(String s) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xff turns negative bytes into 0–255, so each byte yields exactly
                // two hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            hash = sb.toString();
        } catch (Exception e) {
        }
        return hash;
    }
    
    /**
     * Inserts the message as is between single quotes under the key "error".
     */
    static String makeErrorJson(String message) {
        return "{'error': '" + message + "'}";
    }
    
    static String makeResponseJson(String id, int time, long delta) {
        // JSONObject.quote adds quotes and escapes around id, while the offset and delta values
        // are written as plain numbers.
        return String.format("{\"fileId\": %s,\"offset\":%d,\"delta\":%d}", JSONObject.quote(id), time, delta);
    }
    
    /**
     * Returns at once and deletes on a new thread, so the files may still exist when the caller
     * continues.
     */
    static void clean(final File fp, final File sign) {
      new Thread(new Runnable() {
        @Override
        public void run() {
            if (fp.exists()) {
              fp.delete();
            }
            if (sign.exists()) {
              sign.delete();
            }
        }
      }).start();
    }
    
    static void clean(String fingerprint, String signature) {
        clean(new File(fingerprint), new File(signature)); 
    }
    
    /**
     * Formats in UTC, so no local offset is added. For example, 125 gives "02 m 05 s" and 3725
     * gives "01 h 02 m 05 s".
     */
    static String formatSeconds(long seconds) {
        String formattedTime = "";
        if (seconds < 3600) {
            DateFormat df = new SimpleDateFormat("mm 'm' ss 's'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            formattedTime = df.format(new Date(seconds*1000));
        } else {
            DateFormat df = new SimpleDateFormat("HH 'h' mm 'm' ss 's'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            formattedTime = df.format(new Date(seconds*1000));
        }
        return formattedTime;
    }
}
