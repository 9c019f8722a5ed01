/*
 * Plays a single video full screen with advertising breaks around it. The launching intent
 * supplies an id and a source address. Each resume requests pre-rolls and passes the source to
 * Redirect.RedirectTask, whose callback feeds the returned URL into startPlayByUrl with the saved
 * position and start flag. Once the player is prepared, the activity hides the spinner, records
 * the duration, starts a once-a-second timer that pauses for a middle roll past the halfway point,
 * and posts statistics. Pausing stores the position for the next resume, and completion requests
 * post-rolls and closes the screen.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import ru.vellanix.apps.secondScreen.TranslationManager;

import sts.molodezhka.R;
import sts.molodezhka.fragments.advertising.AdvProxy;
import sts.molodezhka.fragments.allvideos.VideoStatisticsHelper;
import sts.molodezhka.helpers.Redirect;

public class VideoNormalPlayerActivity extends Activity implements Redirect.OnRedirectListener, Redirect.OnRedirectErrorListener {

    private static final String TAG = "HELL_ADV";
    CustomVideoView myVideoView;
    /**
     * Intent extra keys: ID becomes videomoreid for statistics, and URL becomes viewSource, the
     * address sent to the redirect task on each resume.
     */
    public static String ID = "id_extra";
    public static String URL = "url_extra";
    String viewSource;
    /**
     * Set by onRedirectCompleted and sent with the statistics once playback is prepared.
     */
    String realUrl = "";
    String videomoreid = "";

    /**
     * Position in milliseconds, taken in onPause and passed back through play so a resume
     * continues where the viewer left off.
     */
    int _seek = 0;
    Boolean _isStart;


    public ProgressBar progressBar;
    /**
     * Read by the mid-roll timer thread so no middle roll is triggered while the activity is
     * paused.
     */
    Boolean activityPause = false;
    Boolean playAfterPause = true;
    /**
     * Created on the main thread, it lets the timer's background thread run view and ad calls on
     * the UI thread.
     */
    private Handler handler = new Handler();

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            Log.d(TAG, "PLAYER onCompletion");
            // Post-rolls are requested before finish() closes this screen.
            mAdvProxy.startPostRolls(VideoNormalPlayerActivity.this);

            finish();
        }
    };


    private CustomVideoView.PlayPauseListener onPlayPauseListener = new CustomVideoView.PlayPauseListener() {
        @Override
        public void onPlay() {

        }

        @Override
        public void onPause() {

            mAdvProxy.startPauseRolls(VideoNormalPlayerActivity.this);
        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mp) {
            myVideoView.localPlayer = mp;
            Log.d(TAG, "PLAYER onPrepared");
            progressBar.setVisibility(View.GONE);
            // Duration in milliseconds; the mid-roll timer compares the playback position against
            // half of it.
            mainVideoLong = mp.getDuration();
            showMidleVideo();
            VideoStatisticsHelper.postStatistics(videomoreid, "0", realUrl);


        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d(TAG, "PLAYER OnErrorListener !!!!");

            // Returning false marks the error as unhandled, which leaves the view's default error
            // handling in place.
            return false;
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TranslationManager.INSTANCE.stop();
        Log.d(TAG, "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.videoview_activity);


        skipControl = (RelativeLayout) findViewById(R.id.skipControl);
        skipControl.setVisibility(View.GONE);

        mAdvProxy = new AdvProxy();


        myVideoView = (CustomVideoView) findViewById(R.id.videoView);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The spinner stays visible until onPrepared hides it.
        progressBar.setVisibility(View.VISIBLE);


        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        videomoreid = extras.getString(ID);
        // The source is only stored here; onResume, which follows onCreate, starts the actual
        // playback.
        viewSource = extras.getString(URL);



    }

    @Override
    public void onRedirectCompleted(String url) {
        realUrl = url;
        Log.d(TAG, "onRedirectCompleted(String url): " + url);
        // Uses the seek position and start flag that play stored just before it ran the redirect
        // task.
        startPlayByUrl(url, _seek, _isStart);
    }

    @Override
    public void onRedirectError(Exception e) {
        // Any failure to resolve the source closes the screen without playing anything.
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();
        activityPause = true;
        // The position is saved before pausing so the next onResume can rebuild playback from this
        // point.
        _seek = myVideoView.getCurrentPosition();
        Log.d(TAG, "onPause() _seek=" + _seek);
        myVideoView.pause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        activityPause = false;
        Log.d(TAG, "onResume()");
        // Pre-rolls are requested on every resume, including a return from the background, and
        // then the source is resolved again from scratch.
        mAdvProxy.startPreRolls(VideoNormalPlayerActivity.this);

        play(viewSource, _seek, playAfterPause);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    private void startPlayByUrl(String url, int seek, Boolean isStart) {

        Log.d(TAG, "VIDEO: direct url = " + url);

        // A null URL from the redirect closes the screen instead of being passed to Uri.parse.
        if (url == null) {

            Log.d(TAG, "Выходим, ибо пустое видео");
            finish();
            return;
        }

        myVideoView.setVideoURI(Uri.parse(url));
        myVideoView.setPlayPauseListener(onPlayPauseListener);
        myVideoView.setOnCompletionListener(onCompletionListener);
        myVideoView.setOnPreparedListener(onPreparedListener);
        myVideoView.setOnErrorListener(onErrorListener);
        myVideoView.requestFocus();
        MediaController mediaController = new MediaController(this);
        myVideoView.setMediaController(mediaController);
        // On a first run _seek is 0, so playback starts at the beginning.
        myVideoView.seekTo(seek);
        Log.d(TAG, "seek to = " + seek);
        // When isStart is false, the video is loaded and positioned but left paused.
        if (isStart) {
            myVideoView.start();
        }
    }

    private void play(String url, int seek, Boolean isStart) {
        _seek = seek;
        _isStart = isStart;
        // The task reports back to this activity through onRedirectCompleted or onRedirectError.
        new Redirect.RedirectTask(this, this).execute(url);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null until onPrepared first starts the timer; cancelling it stops the once-a-second
        // checks while the screen is hidden.
        if (timerMid != null) {
            timerMid.cancel();
        }
        Log.d("LIFECYCLE", "onStop");


    }

    /*******
     * Advertising counters
     ******/

    private AdvProxy mAdvProxy;
    private int mainVideoLong;
    RelativeLayout skipControl;
    Timer timerMid;

    // Checks once a second whether the main video has passed its midpoint to show the middle roll
    private void showMidleVideo() {
        Log.d(TAG, "Запускаем таймер мида");
        // The task runs on the timer's own thread. For example, a 600000 ms video has its midpoint
        // at 300000, so the first check that sees position 301000 fires. Because the division is
        // on integers, a 601 ms video gets a midpoint of 300.
        timerMid = new Timer();
        timerMid.schedule(new TimerTask() {
            @Override
            public void run() {

                if (!activityPause && !mAdvProxy.wasMiddleRollShown()) {
                    if (myVideoView != null && myVideoView.getCurrentPosition() > mainVideoLong / 2) {
                        // The pause and the ad call go through handler so they run on the main
                        // thread. The timer is cancelled there once the middle roll has been
                        // requested, which ends the checks.
                        handler.post(new Runnable() {
                            public void run() {
                                myVideoView.pause();
                                Log.d(TAG, "showMidleVideo: СЕРЕДИНА ОСНОВНОГО видео наступила !!!!!!! showMid");
                                mAdvProxy.startMiddleRolls(VideoNormalPlayerActivity.this);
                                timerMid.cancel();
                            }
                        });
                    }
                }
            }
        }, 0, 1000);
    }

}
