package ru.vellanix.secondscreenlibrary;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class Sender {
    private static final String TAG = "Sender";

    static String sendRequest(String url) {
        Telezam.lastHttpRequest = url;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            return read(connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return Utils.makeErrorJson(String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String send(String filePath, String url) {
        Telezam.log("send " + filePath + " to " + url);
        Telezam.lastHttpRequest = url;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            InputStream in = new FileInputStream(filePath);
            OutputStream out = connection.getOutputStream();
            byte[] data = new byte[64 * 1024];
            int i;
            while ((i = in.read(data)) > 0) {
                out.write(data, 0, i);
            }
            in.close();
            out.close();
            return read(connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return Utils.makeErrorJson(String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String send(String filePath, String host, String addr) {
        return send(filePath, host + addr);
    }

    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[64 * 1024];
        int i;
        while ((i = is.read(data)) > 0) {
            buffer.write(data, 0, i);
        }
        buffer.close();
        is.close();
        return new String(buffer.toByteArray(), "UTF-8");
    }
}
