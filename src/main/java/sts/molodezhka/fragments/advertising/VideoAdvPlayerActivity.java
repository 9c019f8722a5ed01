/*
 * Plays one video ad full screen and reports its tracking events. The ad request's response fills
 * the tracking fields and timing values, and Redirect.RedirectTask hands back the URL that the
 * player then uses. Once the player is prepared, a one-second Timer counts down the ad length on
 * its own thread and posts screen updates through the handler. The show flag lets playback start
 * once; a second start request closes the activity. The raltevio luid1 cookie is kept in this
 * activity's preferences: saveCookie copies it from the shared Volley cookie store, and loadCookie
 * attaches it to every ad and tracking request.
 */
package sts.molodezhka.fragments.advertising;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

import ru.vellanix.apps.secondScreen.TranslationManager;

import sts.molodezhka.R;
import sts.molodezhka.adv.AdvHelper;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.fragments.CustomVideoView;
import sts.molodezhka.helpers.Redirect;

/**
 * Full-screen landscape player for one RalteVio video ad. The steps run in this order: onResume
 * requests the ad, the response is parsed, play() resolves the video URL through Redirect,
 * startPlayByUrl plays it, and onPrepared starts the skip countdown.
 */
public class VideoAdvPlayerActivity extends Activity implements Redirect.OnRedirectListener, Redirect.OnRedirectErrorListener {

    private static final String TAG = "VideoAdvPlayerActivity";
    public static String ID = "id_extra";
    public static String URL = "url_extra";
    /**
     * Intent extra key under which the caller passes the ad request URL that onCreate reads.
     */
    public static String ADV_ROLL_URL = "adv_roll_url_extra";

    public static String DOMAIN = ".raltevio.ru";

    public ProgressBar progressBar = null;
    /**
     * Set true by the first startPlayByUrl call, so any later call finishes the activity instead
     * of starting a second playback.
     */
    boolean show = false;
    String realUrl = "";
    String videomoreid = "";
    CustomVideoView myVideoView;
    /**
     * Written by onPause and by play; onRedirectCompleted reads it as the position to seek to,
     * because the redirect callback receives only the URL.
     */
    int _seek = 0;
    private Boolean advOnPause = true;
    private String mAdvURL;

    String advLink = "";
    String advEventStart = "";
    String advEventMidpoint = "";
    String advEventEnd = "";

    private String advPixel = "";
    private String advAdriver_pixel = "";


    TextView tvDownTimer;
    TextView tvSkip;
    String viewSource;

    private Handler handler = new Handler();
    /**
     * Read from the timer thread: while true, each tick returns without decrementing, so the
     * countdown holds still.
     */
    Boolean activityPause = false;
    /**
     * Stays false until the countdown has run past the close time, so the back button does nothing
     * during the mandatory part of the ad.
     */
    boolean canBack = false;

    // Панель управления показом рекламы
    RelativeLayout skipControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TranslationManager.INSTANCE.stop();
        Log.d(TAG+":onCreate", "onCreate("+savedInstanceState+")");

        // The ad always plays in landscape, whatever the device orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.videoview_activity);

        skipControl = (RelativeLayout) findViewById(R.id.skipControl);
        tvDownTimer = (TextView) findViewById(R.id.tvDownTimer);
        tvSkip = (TextView) findViewById(R.id.tvSkip);
        // The skip control is hidden until the timer decides the close time has passed.
        tvSkip.setVisibility(View.GONE);
        tvDownTimer.setText("");



        myVideoView = (CustomVideoView) findViewById(R.id.videoView);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The intent must carry extras, or getExtras() returns null and this throws. Without
        // ADV_ROLL_URL, onResume's request answers null and the player closes.
        mAdvURL = extras.getString(ADV_ROLL_URL);
    }


    @Override
    public void onBackPressed() {
        // Back is ignored silently rather than queued, so pressing it early has no later effect.
        if(canBack) {
            super.onBackPressed();
        }
    }

    private CustomVideoView.PlayPauseListener onPlayPauseListener = new CustomVideoView.PlayPauseListener() {
        @Override
        public void onPlay() {
        }

        @Override
        public void onPause() {
        }
    };

    /**
     * Reaching the end of the video closes the activity; onStop then sends the end tracking event.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG+":onCompletionListener", "PLAYER onCompletion");
            finish();
        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {

            // The countdown starts only here, once the video is prepared, so time spent buffering
            // does not count toward the skip delay.
            myVideoView.localPlayer = mp;
            Log.d(TAG+":onPreparedListener", "PLAYER onPrepared");
            progressBar.setVisibility(View.GONE);

            showAdvControlPanel();
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG+":onErrorListener", "PLAYER OnErrorListener !!!");
            // Returning false reports the error as unhandled, which leaves the player's default
            // error handling to run.
            return false;
        }
    };

    @Override
    public void onRedirectCompleted(String url) {
        Log.d(TAG+":onRedirectCompleted", "(String url): " + url);
        // _seek and _isStart were stored by play just before the redirect began.
        startPlayByUrl(url, _seek, _isStart);
    }

    @Override
    public void onRedirectError(Exception ex) {
        // A failed redirect gives no URL to play, so the player closes.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This block runs only before startPlayByUrl has set show. After playback has begun, a
        // pause neither saves the position nor sets activityPause, so the countdown keeps running.
        if (!show) {
            activityPause = true;

            _seek = myVideoView.getCurrentPosition();
            Log.d(TAG+":onPause", "_seek=" + _seek);

            advOnPause = false;
            myVideoView.pause();
            advOnPause = true;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        activityPause = false;
        Log.d(TAG + ":onResume", "mAdvURL=" + mAdvURL);

        // Runs on every resume, not only the first. Once playback has begun, a new response
        // reaches startPlayByUrl with show already true, so coming back to this screen closes
        // it. A null URL (an episode without ads) answers null, which closes the player.
        AdvHelper.getRalteVioVideo(loadCookie(), mAdvURL, reqAdvSuccessListener(), reqAdvErrorListener());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Set by play and read in onRedirectCompleted; false would prepare the video without starting
     * it or sending the start events.
     */
    Boolean _isStart;

    private void startPlayByUrl(String url, int seek, Boolean isStart) {
        Log.d(TAG+":startPlayByUrl", "" + show + " | " + this);

        // With show already true, for example after a resume triggers a new ad request, the
        // activity closes instead of restarting the ad.
        if (show) {
            finish();
        } else {
            show = true;
            // show is set before this check, so a null URL also marks the activity as used before
            // it closes.
            if (url == null) {
                Log.d(TAG+":startPlayByUrl", "Выходим, ибо пустое видео");
                finish();
            } else {
                Log.d(TAG+":startPlayByUrl", "VIDEO: direct url = " + url);

                myVideoView.setVideoURI(Uri.parse(url));
                myVideoView.setPlayPauseListener(onPlayPauseListener);

                // listeners
                myVideoView.setOnCompletionListener(onCompletionListener);
                myVideoView.setOnPreparedListener(onPreparedListener);
                myVideoView.setOnErrorListener(onErrorListener);
                myVideoView.setOnTouchListener(onTouchListener);

                myVideoView.requestFocus();
                // The seek is applied before start; on the response path it is 0, so the ad plays
                // from the beginning.
                myVideoView.seekTo(seek);
                Log.d(TAG+":startPlayByUrl", "seek to = " + seek);
                // The three start tracking URLs are requested only when playback really starts.
                // getRequestAdvLink skips any URL that is null or empty.
                if (isStart) {
                    myVideoView.start();


                    // Запрашиваем рекламные урлики
                    // advEventStart
                    Log.d(TAG+":startPlayByUrl", "* Рекламный урлик перед стартом, advEventStart " + advEventStart);
                    getRequestAdvLink(advEventStart);

                    // advPixel
                    Log.d(TAG+":startPlayByUrl", "* Рекламный урлик перед стартом, advPixel " + advPixel);
                    getRequestAdvLink(advPixel);

                    // advAdriver_pixel
                    Log.d(TAG+":startPlayByUrl", "* Рекламный урлик перед стартом, advAdriver_pixel " + advAdriver_pixel);
                    getRequestAdvLink(advAdriver_pixel);
                }
            }
        }
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for non-UP events keeps the view receiving the gesture, so the
            // closing ACTION_UP arrives. On release, the ad link is opened and the player closes.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.d(TAG + ":onTouchListener", "TOUCH to " + advLink);

                // таймер появляется только после подготовки видео
                if (countDownTimer != null) {
                    // The timer is cancelled first, so it cannot post another finish or UI update
                    // after the link has been opened.
                    countDownTimer.cancel();
                    countDownTimer.purge();
                }


                Log.d(TAG+":onTouchListener", "Touch on video! GoTo=" + advLink);
                // The touch listener is attached only in startPlayByUrl, after the response check
                // has required a non-empty advLink.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(advLink));
                startActivity(intent);
                finish();
                return false;
            } else {
                return true;
            }
        }
    };

    private void play(String url, int seek, Boolean isStart) {
        // The redirect task calls back with only the URL, so the seek and start flag are kept in
        // fields for onRedirectCompleted.
        _seek = seek;
        _isStart = isStart;
        Log.d(TAG+":play", "try to play: " + url);
        new Redirect.RedirectTask(this, this).execute(url);
    }

    //////// RalteVio
    private Response.ErrorListener reqAdvErrorListener() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG+":reqAdvErrorListener", "reqAdvErrorListener:onErrorResponse error=" + error);
                // Any network or server error on the ad request closes the player without showing
                // anything.
                finish();
            }
        };
    }

    private Response.Listener<String> reqAdvSuccessListener() {

        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A null response, as for an episode without ads, closes the player at once.
                if (response == null) {
                    finish();
                } else {
                    Log.d(TAG+":reqAdvSuccessListener", "response: \n" + response);
                    try {
                        // сохраняю куки
                        saveCookie();

                        // These are reset before parsing, so a response without an ad cannot leave
                        // values from an earlier response in place.
                        timeBeforeAdvClose = 0;
                        currAdvVideoLong = 0;
                        advLink = "";

                        AdvHelper.Response adv = AdvHelper.getResponse(response);

                        // A response with an empty click link is treated as no ad at all.
                        if (adv != null && !adv.link.equals("")) {

                            // Both values count timer ticks of one second: CloseTime is how long
                            // before skip appears, and VideoLong is how long the countdown runs
                            // before the activity closes.
                            timeBeforeAdvClose = adv.CloseTime;
                            currAdvVideoLong = adv.VideoLong;
                            advLink = adv.link;

                            advEventStart = adv.EventStart;
                            advEventMidpoint = adv.EventMidpoint;
                            advEventEnd = adv.EventEnd;

                            advPixel = adv.Pixel;
                            advAdriver_pixel = adv.Adriver_pixel;

                            // Playback always starts at position 0 with start enabled; the video
                            // URL still goes through the redirect first.
                            play(adv.Video, 0, true);
                        } else {
                            finish();
                        }
                    } catch (Exception e) {
                        // Exceptions from parsing or play() are logged here and close the player,
                        // as no ad does.
                        Log.d(TAG+":reqAdvSuccessListener", "reqAdvSuccessListener exception. " + e.getMessage());
                        finish();
                    }
                }
            }
        };
    }

    Integer timeBeforeAdvClose;
    Integer currAdvVideoLong;
    /**
     * countDownTime falls by one each tick, while countDownTimeInit keeps the start value, so
     * their difference is the number of seconds elapsed.
     */
    Integer countDownTime, countDownTimeInit;

    /**
     * Null until the player is prepared, which is why the touch handler checks it before
     * cancelling.
     */
    Timer countDownTimer;

    private void showAdvControlPanel() {
        Log.d(TAG + ":showAdvControlPanel", "Показываем панель рекламы");

        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tvSkip becomes visible only from a timer tick, so countDownTimer is already set
                // when this runs.
                countDownTimer.cancel();
                countDownTimer.purge();
                finish();
            }
        });

        skipControl.setVisibility(View.VISIBLE);
        tvSkip.setVisibility(View.GONE);

        // Example: VideoLong 30 and CloseTime 5. Tick 1 shows 0:30 with 0 elapsed; tick 6 shows
        // 0:25 with 5 elapsed, so the midpoint event fires and skip appears; tick 31 finds 0 and
        // closes the activity.
        countDownTime = countDownTimeInit = currAdvVideoLong;

        countDownTimer = new Timer();
        // The task runs on the Timer's own thread, first at once and then every 1000 ms, so every
        // view change is posted to the main thread through the handler.
        countDownTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if(!activityPause) {
                            if (countDownTime > 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvDownTimer.setText(String.format("0:%02d", countDownTime));
                                    }
                                });

                                // Checking that tvSkip is still GONE keeps the midpoint request
                                // from firing again on later ticks once skip is shown.
                                if ((countDownTimeInit - countDownTime) >= timeBeforeAdvClose && tvSkip.getVisibility() == View.GONE) {
                                    // RalteVio вызов
                                    Log.d(TAG + ":showAdvControlPanel", "* Рекламный урлик перед кнопкой разрешения на выход:");
                                    getRequestAdvLink(advEventMidpoint);


                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvSkip.setVisibility(View.VISIBLE);
                                            // Back becomes allowed together with skip, on the main
                                            // thread.
                                            canBack = true;
                                        }
                                    });


                                }

                                // The decrement happens on the timer thread after the display
                                // update has only been posted.
                                countDownTime--;
                            } else {
                                // At zero the countdown ends the ad even if the video is still
                                // playing; the cancel stops further ticks.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // явное завершение, что бы точно остановилось
                                        countDownTimer.cancel();
                                        countDownTimer.purge();
                                        finish();
                                    }
                                });
                            }
                        }
                    }
                }, 0, 1000);
    }

    /**
     * Null or empty tracking URLs are skipped, so an ad without a given event makes no request.
     */
    private void getRequestAdvLink(String url) {
        if (url != null && !url.equals("")) {

            Log.d(TAG+":getRequestAdvLink", "Дергаем рекламный URL=" + url);

            // Создаём реквест, что бы дернуть ссылку для учёта отображения рекламы, и передаём моё куки.
            // Забираю очередь запросов
            RequestQueue queue = MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getRequestQueue(loadCookie());

            StringRequest myReq = new StringRequest(Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG+":getRequestAdvLink", "Успешно дернули рекламную ссылку");
                            // After each successful hit the shared cookie store is read again, so
                            // a luid1 changed by the server is persisted.
                            saveCookie();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG+":getRequestAdvLink", "Ошибка при дергании рекламной ссылки");
                        }
                    });

            queue.add(myReq);
        }
    }

    /**
     * При остановке отправляем событие окончания рекламы.
     */
    @Override
    protected void onStop() {
        Log.d(TAG+":onStop", "* Рекламный урлик перед закрытием, advEventEnd: " + advEventEnd);
        // This runs on every stop, including after skip, completion or a link click. If no ad was
        // parsed, advEventEnd is still empty and nothing is sent.
        getRequestAdvLink(advEventEnd);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }





    //////// RalteVio

    private void saveCookie() {
        Log.d(TAG+":saveCookie", "########### SAVE ########");
        // getPreferences uses a file private to this activity, so only saveCookie and loadCookie
        // here share the stored value.
        SharedPreferences sPref = getPreferences(MODE_PRIVATE);

        List<Cookie> cookies = MolodezhkaVolley.getInstance(MolodezhkaApplication.context).mHttpClientCookie.getCookieStore().getCookies();
        for (Cookie c : cookies) { // проходишь их в цикле
            // Both the bare and the dotted domain forms are accepted, since a stored cookie can
            // carry either.
            if (c.getDomain().equals("raltevio.ru") || c.getDomain().equals(".raltevio.ru")) {

                // Берём только куку luid1
                if(c.getName().equals("luid1")) {
                    Log.v(TAG+":saveCookie", "saveCookie! МОЯ КУКА: " + c.getName() + " = " + c.getValue() + " | doamin=" + c.getDomain() + "\n");

                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putString(c.getName(), c.getValue());
                    // commit writes synchronously, so the value is on disk before the next
                    // loadCookie call.
                    ed.commit();
                }
            }
        }
    }


    // Загрузчик сохранённого кука: возвращает http клиент с кукой luid1 для raltevio.ru
    private DefaultHttpClient loadCookie() {
        SharedPreferences sPref = getPreferences(MODE_PRIVATE);
        // Falls back to an empty value when nothing has been saved yet.
        String cookieValue = sPref.getString("luid1", "");

        Log.d(TAG+":loadCookie", "$$$$$$$ LOAD COOKIE $$$$$$$$ [ luid1=" + cookieValue + "] $$$$$$$$$$$$$$$$$$$$$$$$$");

        URI uri = null;
        try {
            // Only the host of this URI is used, as the cookie domain.
            uri = new URI("http://raltevio.ru");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // A new client with a fresh cookie store is built on each call, holding just the one luid1
        // cookie.
        DefaultHttpClient mHttpClient = new DefaultHttpClient();

        CookieStore cs = mHttpClient.getCookieStore();

        BasicClientCookie cookie = new BasicClientCookie("luid1", cookieValue);
        // Sets the host "raltevio.ru" without a leading dot as the cookie domain.
        cookie.setDomain(uri.getHost());
        cs.addCookie(cookie);

        mHttpClient.setCookieStore(cs);

        return mHttpClient;
    }

    public void tvSkipClik(View view) {

    }
}
