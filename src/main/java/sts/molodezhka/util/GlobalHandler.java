/*
 * Collects details of an uncaught exception into a text log and sends it, with device info, as a
 * form POST to a server endpoint. After that it passes the crash on to the handler that was the
 * default when this object was constructed. The e and t fields carry the crash into the upload
 * thread.
 */
package sts.molodezhka.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import sts.molodezhka.R;

public class GlobalHandler implements Thread.UncaughtExceptionHandler {

    private Context ctx;
    /**
     * Captured in the constructor, so it is whichever default handler was set at construction
     * time.
     */
    private Thread.UncaughtExceptionHandler oldHandler = null;
    private static final String PHONE_MODEL = Build.MODEL;
    private static final String ANDROID_VERSION = Build.VERSION.RELEASE;

    /**
     * Copies of the crashing throwable and thread for the upload Runnable; a later crash
     * overwrites them.
     */
    private Throwable e;
    private Thread t;

    public GlobalHandler(Context ctx) {
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.ctx = ctx;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        t = thread;
        e = ex;
        // The report is posted from a new thread because the crashing thread may be the main
        // thread. Network calls are not allowed there. The previous handler, which may end the
        // process, is called once the upload is done or has had 5 s.
        Thread upload = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d("HELL", "CATCH uncaughtException: [" + e.getMessage() + "]");
                List<NameValuePair> errs = new ArrayList<NameValuePair>();
                // A null message is stored as is, and StringBuilder later appends it as "null".
                errs.add(new BasicNameValuePair("ex.getMessage()", e.getMessage()));
                errs.add(new BasicNameValuePair("ex.getStackTrace()", Arrays.toString(e.getStackTrace())));
                errs.add(new BasicNameValuePair("thread.toString()", t.toString()));
                errs.add(new BasicNameValuePair("thread.getName()", t.getName()));
                // String.valueOf turns a missing cause into "null" instead of throwing
                // NullPointerException.
                errs.add(new BasicNameValuePair("ex.getCause().toString()", String.valueOf(e.getCause())));

                StringBuilder sendLog = new StringBuilder();
                sendLog.append("Ошибка исполнения! ");

                for (NameValuePair nvp : errs) {
                    sendLog.append("\n").append(nvp.getName()).append(" ====> ").append(nvp.getValue());
                }

                try {
                    // The description looks like "[4.4 : model] message": OS release and model in
                    // brackets, then the exception message.
                    sendToServer(sendLog.toString(), String.format("[%s : %s] %s", ANDROID_VERSION, PHONE_MODEL, e.getMessage()));
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        });
        upload.start();
        try {
            // Waits at most 5000 ms for the upload. An interrupt ends the wait early and the crash
            // is still passed on below.
            upload.join(5000);
        } catch (InterruptedException ie) {
        }

        // With no previous handler, nothing more is done after the report attempt.
        if (oldHandler != null) {
            oldHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Отправка сообщения об ошибке на сервер.
     * @throws java.io.UnsupportedEncodingException 
     */
    private void sendToServer(String log, String description) throws UnsupportedEncodingException {
        // The endpoint path is appended directly to the base_url resource.
        String url = ctx.getResources().getString(R.string.base_url) + "LogDevices/SaveLog";
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> map = new ArrayList<NameValuePair>(0);
        map.add(new BasicNameValuePair("videoMoreId", ctx.getResources().getString(R.string.videomore_project_id)));
        map.add(new BasicNameValuePair("log", log));
        map.add(new BasicNameValuePair("deviceType", "0"));
        map.add(new BasicNameValuePair("infoDevice", ANDROID_VERSION + " : " + PHONE_MODEL));
        map.add(new BasicNameValuePair("description", description));

        try {
            // Fields are form-encoded as UTF-8. A network IOException is only printed, so a failed
            // upload still lets uncaughtException go on to the old handler.
            httpPost.setEntity(new UrlEncodedFormEntity(map, "UTF-8"));
            httpClient.execute(httpPost);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
