/*
 * Sends HTTP requests for the library and returns the response body decoded as UTF-8. sendRequest
 * makes a GET, and both send overloads POST a file's raw bytes; all go through exchange, which
 * records the URL in Telezam.lastHttpRequest. Any exception is caught there and turned into the
 * error JSON, so callers get a string back rather than an exception.
 */
package ru.vellanix.secondscreenlibrary;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP for the library: the body of the answer back, or an error JSON (Utils.makeErrorJson) that
 * the callers' "error" checks catch.
 */
final class Sender {

    static String sendRequest(String url) {
        // A null file path is what makes exchange issue a GET.
        return exchange(url, null);
    }

    /** POSTs the file's bytes (the recording or its fingerprint). */
    static String send(String filePath, String url) {
        Telezam.log("send " + filePath + " to " + url);
        return exchange(url, filePath);
    }

    static String send(String filePath, String host, String addr) {
        return send(filePath, host + addr);
    }

    /** A GET, or with a file a POST of it. */
    private static String exchange(String url, String filePath) {
        // Recorded before connecting, so a failed request still leaves its URL here.
        Telezam.lastHttpRequest = url;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(false);
            if (filePath != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = connection.getOutputStream();
                copy(new FileInputStream(filePath), out);
                out.close();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws for an HTTP error status such as 404 or 500, so those replies
            // end as the error JSON, not the server's body.
            copy(connection.getInputStream(), body);
            return new String(body.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // String.valueOf turns a null exception message into the text "null".
            return Utils.makeErrorJson(String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs after success and after failure alike, releasing the connection either way.
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] data = new byte[64 * 1024];
        int i;
        // read returns -1 at end of stream, which ends the loop; only the input is closed here,
        // and exchange closes the POST stream itself.
        while ((i = in.read(data)) > 0) {
            out.write(data, 0, i);
        }
        in.close();
    }
}
