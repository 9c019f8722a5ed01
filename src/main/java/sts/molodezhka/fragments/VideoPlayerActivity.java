/*
 * Plays one main video inside a chain of fetched video ads, kept as a small state machine in
 * showCurrent with the states Pre, Main, Pause, Mid and Post. startVideo enters a state. Main
 * resolves its URL through Redirect.RedirectTask, and each ad state asks AdvHelper for an ad,
 * parses it and resolves its video URL the same way; both paths end in startPlayByUrl, which plays
 * the result in the one CustomVideoView. eventVideoClose moves to the next state when a video
 * completes, fails, is skipped or has no ad: Pre, Pause and Mid return to Main, Main goes to Post,
 * and Post finishes the activity. mainSeekTo carries the main position across ads and lifecycle
 * pauses, and two java.util.Timer tasks, one for the ad countdown and one watching for the middle
 * of Main, post their UI work through handler.
 */
package sts.molodezhka.fragments;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Timer;
import java.util.TimerTask;

import sts.molodezhka.R;
import sts.molodezhka.adv.AdvHelper;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.fragments.allvideos.VideoStatisticsHelper;
import sts.molodezhka.helpers.Redirect;

/**
 * The activity itself listens for the main video's redirect; ad redirects use their own anonymous
 * listeners in reqAdvSuccessListener.
 */
public class VideoPlayerActivity extends Activity implements Redirect.OnRedirectListener, Redirect.OnRedirectErrorListener {

    /**
     * Intent extra keys: ID carries the id sent with the viewing statistics, URL the main video
     * address before redirection.
     */
    public static String ID = "id_extra";
    public static String URL = "url_extra";

    private static final String TAG = "HELL_ADV";

    CustomVideoView myVideoView;
    String viewSource;

    /**
     * Ad request URLs, one per ad state, are read from the application's shared AdvHelper when the
     * activity instance is created.
     */
    private String advPre_Roll_Url1 = MolodezhkaApplication.advHelper.getPre_roll_url1();
    private String advPause_Roll_Url1 =MolodezhkaApplication.advHelper.getPause_roll_url1();
    private String advPost_Roll_Url1 =MolodezhkaApplication.advHelper.getPost_roll_url1();
    private String advMid_Roll_Url1 =MolodezhkaApplication.advHelper.getMid_roll_url1();

    RelativeLayout skipControl;
    TextView tvDownTimer;
    TextView tvSkip;

    public ProgressBar progressBar = null;
    /**
     * Last resolved playable URL. Ad redirects overwrite it too, but each Main prepare follows its
     * own redirect, so the statistics get the main URL.
     */
    String realUrl = "";
    String videomoreid = "";
    /**
     * Main video position in milliseconds to seek to when Main is played again; 0 means from the
     * start.
     */
    Integer mainSeekTo = 0;
    Integer currVideoLong;   // текущая длительность видео
    Integer mainVideoLong;
    String advLink = "";
    /**
     * Ad timing from the parsed response; showAdvControlPanel counts both down once per second, so
     * they act as seconds.
     */
    Integer timeBeforeAdvClose;
    Integer currAdvVideoLong;
    /**
     * countDownTime is the seconds left on the ad panel, and countDownTimeInit is its start value,
     * which the skip check measures elapsed time against.
     */
    Timer countDownTimer;
    Timer midTimer;          // таймер середины основного видео
    Integer countDownTime;
    Integer countDownTimeInit;
    /**
     * Set when an ad state is entered so that Pre, Mid and Post are each requested at most once;
     * onPause clears the flag of the ad it interrupts. startVideo does not test showPause, so a
     * Pause ad is requested on every pause of Main.
     */
    Boolean showPre = false;
    Boolean showPause = false;
    Boolean showPost = false;
    Boolean showMid = false;
    /**
     * Empty until onCreate enters Pre; every branch below compares it against these exact strings.
     */
    String showCurrent = "";


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so these calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.videoview_activity);

        skipControl = (RelativeLayout) findViewById(R.id.skipControl);
        tvDownTimer = (TextView) findViewById(R.id.tvDownTimer);
        tvSkip = (TextView) findViewById(R.id.tvSkip);
        myVideoView = (CustomVideoView) findViewById(R.id.videoView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Bundle extras = getIntent().getExtras();
        videomoreid = extras.getString(ID);
        viewSource = extras.getString(URL);

        // The pre-roll comes first; its end (or its absence) starts Main.
        startVideo("Pre");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "ACTIVITY onResume showCurrent = " + showCurrent);
        // This replays whatever state was current when the activity paused. On the first resume
        // showCurrent is "Pre", whose flag onCreate has set, so nothing is requested twice; an ad
        // the pause stopped has its flag cleared by onPause and is shown again.
        startVideo(showCurrent);
        Log.d(TAG, "ACTIVITY onResume -- end");


    }
    //______________________________________________________________________________________________
    @Override
    protected void onPause() {
        Log.d(TAG, "ACTIVITY onPause showCurrent=" +showCurrent);
        super.onPause();
        if (myVideoView != null) {

            // Only the main video's position, in milliseconds, is kept. If an ad is on screen the
            // main position saved before it stays, so Main resumes there after the ad.
            mainSeekTo = (showCurrent.equals("Main"))? myVideoView.getCurrentPosition(): mainSeekTo;  //mainSeekTo ведет себя как общая переменная в таймере

            Log.d(TAG, "  showCurrent=" +showCurrent + " mainSeekTo=" + mainSeekTo);

            // Stopping releases the player, so after a resume playback is always rebuilt through
            // startVideo and a new redirect.
            myVideoView.stopPlayback();
        }
        // The ad stopped here is shown again by onResume.
        if (showCurrent.equals("Pre")) showPre = false;
        if (showCurrent.equals("Mid")) showMid = false;
        if (showCurrent.equals("Post")) showPost = false;
        // The middle is looked for again from the next prepare of Main.
        if (midTimer != null) midTimer.cancel();
        // The countdown and its panel are dropped; a replayed ad starts a fresh countdown when it
        // is prepared again.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.purge();
            hideAdvControlPanel();
        }
        Log.d(TAG, "ACTIVITY onPause --- end");
    }

    //______________________________________________________________________________________________
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged " + newConfig);
        super.onConfigurationChanged(newConfig);
    }

    //______________________________________________________________________________________________
    @Override
    public void onRedirectCompleted(String url) {
        // Reached only from the main redirect, so the media controller is used only when Main is
        // current.
        realUrl = url;
        startPlayByUrl(url, (showCurrent.equals("Main")));
    }

    //**********************************************************************************************
    //*** Запрос рекламы. ERROR обработчик
    //**********************************************************************************************
    private Response.ErrorListener reqAdvErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed ad request counts as no ad, so the chain moves on to the next state.
                Log.d(TAG, "reqAdvErrorListener:onErrorResponse error=" + error);
                eventVideoClose(false);
            }
        };
    }
    //**********************************************************************************************
    //*** Запрос рекламы. SUCCESS обработчик
    //**********************************************************************************************
    private Response.Listener<String> reqAdvSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null response means no ad: the state advances at once and the loader that
                // startVideo showed is hidden.
                if (response == null) {
                    // рекламы небудет
                    timeBeforeAdvClose = 0;
                    currVideoLong      = 0;
                    advLink            = "";
                    eventVideoClose(false);
                    // здесь ЛОАДЕР выключается!!!!
                    progressBar.setVisibility(ProgressBar.GONE);
                } else {
                    try {
                        // обнуление перед началом логического "try"
                        timeBeforeAdvClose = 0;
                        currAdvVideoLong      = 0;
                        advLink            = "";

                        AdvHelper.Response adv = AdvHelper.getResponse(response);
                        // A null link throws inside equals and lands in the catch below, which
                        // gives the same result as an empty one.
                        if (adv == null || adv.link.equals("")) {
                            // рекламы небудет
                            eventVideoClose(false);
                            // здесь ЛОАДЕР выключается!!!!
                            progressBar.setVisibility(ProgressBar.GONE);
                        } else {
                            // собираем параметры видео из adv
                            timeBeforeAdvClose = adv.CloseTime;
                            currAdvVideoLong = adv.VideoLong;
                            advLink = adv.link;

                            // The ad's video address is resolved before playing. showCurrent is
                            // still the ad state, so playback starts without the media controller.
                            new Redirect.RedirectTask(new Redirect.OnRedirectListener() {
                                @Override
                                public void onRedirectCompleted(String url) {
                                    realUrl = url;
                                    startPlayByUrl(realUrl, showCurrent.equals("Main"));
                                }
                            }, new Redirect.OnRedirectErrorListener() {
                                @Override
                                public void onRedirectError(Exception e) {
                                    // A failed ad redirect ends the whole activity instead of
                                    // moving on to the next state.
                                    Log.d(TAG, "crash reqAdvSuccessListener:onRedirectError " + e.getMessage());
                                    finish();
                                }
                            }).execute(adv.Video);
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "reqAdvSuccessListener exception. " + ex.getMessage());
                        // Handled as no ad: the flow moves to the next state.
                        eventVideoClose(false);
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                }
            }
        };
    }
    //**********************************************************************************************
    //****** запускаем видео по запросу (Main, Pre, Pause, Mid, Post)
    //**********************************************************************************************
    private void startVideo(String video) {
        // A request for Pre, Mid or Post whose flag is already set does nothing, and so does any
        // other name, including the empty string.
        Log.d(TAG, "STARTING VIDEO: " + video);
        if (video.equals("Main")) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            showCurrent = "Main";
            Log.d(TAG, "  ....starting Main: " + viewSource);
            // The result arrives in onRedirectCompleted or onRedirectError of this activity.
            new Redirect.RedirectTask(VideoPlayerActivity.this,
                    VideoPlayerActivity.this)
                    .execute(viewSource);
        } else if (video.equals("Pre") && !showPre) {
            // Each ad branch sets its flag and showCurrent before the asynchronous request, so the
            // response handlers know which ad they serve.
            progressBar.setVisibility(ProgressBar.VISIBLE);
            showPre = true;
            showCurrent = "Pre";
            Log.d(TAG, "  ....starting Pre: " + advPre_Roll_Url1);
            AdvHelper.getRalteVioVideo(advPre_Roll_Url1, reqAdvSuccessListener(), reqAdvErrorListener());
        } else if (video.equals("Pause")) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            showPause = true;
            showCurrent = "Pause";
            Log.d(TAG, "  ....starting Pause: " + advPause_Roll_Url1);
            AdvHelper.getRalteVioVideo(advPause_Roll_Url1, reqAdvSuccessListener(), reqAdvErrorListener());
        } else if (video.equals("Mid") && !showMid) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            showMid = true;
            showCurrent = "Mid";
            Log.d(TAG, "  ....starting Mid: " + advMid_Roll_Url1);
            AdvHelper.getRalteVioVideo(advMid_Roll_Url1, reqAdvSuccessListener(), reqAdvErrorListener());
        } else if (video.equals("Post") && !showPost) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            showPost = true;
            showCurrent = "Post";
            Log.d(TAG, "  ....starting Post: " + advPost_Roll_Url1);
            AdvHelper.getRalteVioVideo(advPost_Roll_Url1, reqAdvSuccessListener(), reqAdvErrorListener());
        }
    }
    //______________________________________________________________________________________________
    // **** ПОКАЗЫВАЕМ ПАНЕЛЬКУ *****
    // CloseTime - время минимального показа видео
    //______________________________________________________________________________________________
    private void showAdvControlPanel(final String link, final int videoLong, final int closeTime) {
        // Example: videoLong 30 and closeTime 5 show 0:30, 0:29 and so on, and reveal skip on the
        // tick where countDownTime is 25, since 30 - 25 >= 5. At 0 the panel is hidden, which does
        // not change state; the ad's own completion still calls eventVideoClose.
        Log.d("TAG", "\nПоказываем панель рекламы");


        // Skipping cancels the countdown and advances the state just as the ad's completion would.
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countDownTimer.cancel();
                hideAdvControlPanel();

                eventVideoClose(false);
            }
        });
        skipControl.setVisibility(View.VISIBLE);
        // Skip stays hidden until closeTime seconds of the countdown have passed.
        tvSkip.setVisibility(View.GONE);

        countDownTimeInit = countDownTime = videoLong;
        timeBeforeAdvClose = closeTime;

        // The task runs on the Timer's own thread, so each view change inside it is posted through
        // handler to the thread that owns the views.
        countDownTimer = new Timer();
        TimerTask task = new TimerTask() {
            //Обновление счетчика оставшегося времени и проверка, завершено ли видео
            @Override
            public void run() {
                if (countDownTime > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tvDownTimer.setText(String.format("0:%02d", countDownTime));
                        }
                    });
                    // The visibility test keeps the skip button from being posted as visible again
                    // on every later tick.
                    if (countDownTimeInit - countDownTime >= timeBeforeAdvClose &&
                            !(tvSkip.getVisibility() == View.VISIBLE)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvSkip.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    countDownTime--;
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideAdvControlPanel();
                        }
                    });

                    // This cancel is TimerTask.cancel and stops only this task;
                    // hideAdvControlPanel, posted above, cancels the whole timer.
                    cancel();
                }
            }
        };
        countDownTimer.schedule(task, 0, 1000);
    }

    /**
     * Can run more than once, for example from the skip click and from onPause; cancelling a Timer
     * that is already cancelled has no further effect.
     */
    private void hideAdvControlPanel() {
        Log.d(TAG, "Скрываем панель рекламы...");
        tvSkip.setOnClickListener(null);
        skipControl.setVisibility(View.GONE);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.purge();
        }
    }


    /**
     * Returns false only when setup throws; the callers shown ignore the result. A null URL
     * advances the state as if the video had ended.
     */
    private Boolean startPlayByUrl(String url, Boolean isUseMediaController) {
        try {
            Log.d(TAG, "VIDEO: direct url = " + url);

            if (url == null) {
               Log.d(TAG, "Выходим, ибо пустое видео");
               eventVideoClose(false);
               return true;
            }
            // The view is looked up again before each play.
            myVideoView = (CustomVideoView) findViewById(R.id.videoView);


            myVideoView.setVideoURI(Uri.parse(url));

            // The play/pause listener is cleared first so ad playback never reports pauses; only
            // Main sets it again below.
            myVideoView.setPlayPauseListener(null);
            // Completion of any video, ad or main, advances the state.
            myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "PLAYER onCompletion");
                    eventVideoClose(false);
                }
            });
            myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Kept on the view for its play/pause handling.
                    myVideoView.localPlayer = mp; // для управления паузой, плеем

                    Log.d(TAG, "PLAYER onPrepared");

                    progressBar.setVisibility(ProgressBar.GONE); //loader

                    // Duration in milliseconds, as MediaPlayer reports it.
                    currVideoLong = mp.getDuration();
                    // Every prepare of Main, including each return after an ad, restarts the
                    // middle watch and posts statistics again.
                    if (showCurrent.equals("Main")){
                        // для вычисления середины
                        mainVideoLong = currVideoLong;
                        Log.d(TAG, "Длительность основног видео = " + mainVideoLong);
                        // таймер счета половины основного видео
                        showMidleVideo(currVideoLong);
                        VideoStatisticsHelper.postStatistics(videomoreid, "0", realUrl);

                    } else {
                        // Any non-Main state is an ad, so the countdown panel is shown with the
                        // timing parsed from its response.
                        showAdvControlPanel(advLink, currAdvVideoLong, timeBeforeAdvClose);

                    }
                }

            });
            // A playback error advances the state the same way a finished video does.
            myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    Log.d(TAG, "PLAYER OnErrorListener !!!!");

                    eventVideoClose(false);

                    return false;
                }
            });
            myVideoView.requestFocus();

            if (isUseMediaController) {
                // Only Main reports play and pause; a pause starts the Pause ad through
                // eventPause.
                myVideoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
                    @Override
                    public void onPlay() {
                        eventPlay();

                    }

                    @Override
                    public void onPause() {
                        eventPause();
                    }
                });

                MediaController mediaController = new MediaController(this);
                myVideoView.setMediaController(mediaController);
                // The view is seeked to the saved main position before playback starts.
                myVideoView.seekTo(mainSeekTo);
                myVideoView.setOnTouchListener(null);
                // When Main returns with a saved position, it starts from there. localPlayer holds
                // the player the last onPrepared stored, which setVideoURI has already released.
                if (mainSeekTo > 0 && showCurrent.equals("Main")){
                    Log.d(TAG, "start() mainSeekTo=" + mainSeekTo);
                    myVideoView.start();
                } else {
                    Log.d(TAG, "localPlayer.start() mainSeekTo=" + mainSeekTo);
                    myVideoView.start();
                }
            } else {

                // для рекламы
                myVideoView.setMediaController(null);
                // Ads get no controller; a tap on the ad opens its link instead.
                myVideoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // ACTION_UP opens advLink in a viewing activity and advances the state;
                        // every other action is consumed by returning true.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                Log.d(TAG, "TOUCH to " + advLink);
                                hideAdvControlPanel();
                                // No countdown yet when the ad is touched before it is prepared.
                                if (countDownTimer != null) countDownTimer.cancel();

                                Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(advLink));
                                startActivity(startIntent);

                                // The chain moves on, for example from Pre to Main, while the
                                // opened link is in front.
                                eventVideoClose(true);
                                return false;
                        }
                        return true;
                    }

                });
                myVideoView.start();

            }
        } catch (Exception e) {
            // Setup failures are only logged; the state is not advanced here.
            Log.d(TAG, "ERROR: " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public void onRedirectError(Exception e) {
        // A failed main redirect ends the activity, since there is nothing to play.
        Log.d(TAG, "crash main:onRedirectError " + e.getMessage());
        finish();
    }

//**********************************************************************************************
//*** --- Запускаем таймер для определения середины основного видео для запуска Mid --
//**********************************************************************************************
    private void showMidleVideo(final int countDown) {
        // Polls once per second from time 0. Example: a 600000 ms main video triggers Mid on the
        // first tick whose position exceeds 300000 ms.
        Log.d(TAG, "Запускаем таймер мида");
        // One timer at a time: one left from an earlier prepare of Main is stopped.
        if (midTimer != null) midTimer.cancel();
        // The local copy lets the task cancel its own timer even after midTimer has been replaced.
        final Timer timer = new Timer();
        midTimer = timer;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The showCurrent check keeps the watch from firing while an ad plays in the same
                // view.
                if (showCurrent.equals("Main") && myVideoView != null && myVideoView.getCurrentPosition() > (mainVideoLong / 2)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Taken on the main thread just before switching, so Main resumes from
                            // this point after the mid ad.
                            mainSeekTo = myVideoView.getCurrentPosition();
                            Log.d(TAG, "showMidleVideo: СЕРЕДИНА наступила !!!!!!!  getCurrentPosition:  mainSeekTo=" + mainSeekTo);
                            startVideo("Mid");
                        }
                    });

                    // The timer stops after the first hit. Each Main prepare replaces it, and a
                    // repeat call to startVideo("Mid") does nothing once showMid is set.
                    timer.cancel();
                }
            }
        };
        timer.schedule(task, 0, 1000);
    }



    //**********************************************************************************************
    //**** Обработчики событий от плеера
    //*** Handler для таймера вызова панелек
    private Handler handler = new Handler();

    /**
     * Called when the media controller resumes Main; the loader may still show from the last
     * startVideo.
     */
    private void eventPlay(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                //***** loader уже показан! ************
                progressBar.setVisibility(ProgressBar.GONE);
                //**************************************
            }
        });
    }

    /**
     * Only a pause of Main counts: the position is saved and a Pause ad is requested, which
     * replaces Main in the view.
     */
    private void eventPause(){
        Log.d(TAG, "EVENT PAUSE ...." + showCurrent);

        if (showCurrent.equals("Main")){
            Log.d(TAG, "EVENT PAUSE Main");
            //запомним текущую позицию воспроизведения
            mainSeekTo = myVideoView.getCurrentPosition();
            Log.d(TAG, "eventPause: getCurrentPosition = " + mainSeekTo);
            //вызываем панельку паузы
            startVideo("Pause");
        }

    }

    private void eventVideoClose(Boolean isOnPause){
        // Example: with Pause current, startVideo("Main") only starts the asynchronous redirect,
        // and Main later seeks to the mainSeekTo saved in eventPause.
        Log.d(TAG, "EVENT VIDEO CLOSE ........" + showCurrent + " isOnPause=" + isOnPause.toString());
        if (showCurrent.equals("Pre")){
            Log.d(TAG, "EVENT VIDEO CLOSE Pre");
            startVideo("Main");
        }
        else
        if (showCurrent.equals("Pause")){
            Log.d(TAG, "EVENT VIDEO CLOSE Pause");
            //тут надо ПЕРЕ-запустить видео (было запущено встроенным Медиа-плеером)
            Log.d(TAG, "eventVideoClose.RealUrl = " + realUrl);
            startVideo("Main"); // тут произойдет переиниц плеера и запускаемся с места встроенной паузы
            myVideoView.pause();
        }
        else
        if (showCurrent.equals("Mid")){
            Log.d(TAG, "EVENT VIDEO CLOSE Mid");
            startVideo("Main");
        }
        else
        if (showCurrent.equals("Post")){
            Log.d(TAG, "EVENT VIDEO CLOSE Post");
            // Post is the last state: its end, skip or absence closes the activity.
            finish();
        }
        else
        if (showCurrent.equals("Main")){
            Log.d(TAG, "EVENT VIDEO CLOSE Main");
            // If Post was already shown, startVideo ignores this call and the state stays Main
            // with nothing more to play.
            startVideo("Post");
        }
    }
}
