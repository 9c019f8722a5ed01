/*
 * Plays one track in a video view: onCreate reads the track id and ad link from the intent extras,
 * builds the layout, wires the listeners and starts VideoUrlGetter. VideoUrlGetter fetches the
 * track's JSON on a background thread, measures download speed on the q5 stream, picks a quality
 * URL by that speed, resolves its redirect and hands the URL to the VideoView. Once the video is
 * prepared, the progress view is hidden and playback starts unless it was paused before. Between
 * onResume and onPause a GUIUpdater thread posts seek bar refreshes to the main thread every 300
 * ms. onPause records the position and pause state, which onSaveInstanceState keeps and onCreate
 * restores. Fullscreen mode is the same thing as a requested landscape orientation, and the back
 * key leaves it before it closes the screen.
 */
package ru.vellanix.apps.secondScreen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.Social.ShareActivity;

import sts.molodezhka.R;
import sts.molodezhka.api.Api;

public class VideoPlayer extends Activity {
    public static final String TRACK_ID = "TRACK_ID";
    public static final String ADV_LINK = "ADV_LINK";
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    /**
     * mWasPrepairedAfterResume is true once the VideoView has a loaded source, set either by
     * onPrepared or by a positive duration at resume; mPauseAfterResume records whether playback
     * was paused when the screen was left, so that onResume and onPrepared keep it paused.
     */
    private boolean mIsPlaying = false, mWasPrepairedAfterResume, mPauseAfterResume;
    private String mTrackId, mAdvLink;
    /**
     * Position in milliseconds, captured in onPause, restored from saved state and sought to in
     * onResume.
     */
    private int mPlayPos;
    private ImageView mPlayBtnIco, mExitButton, mFullscreenBtn;
    private View mBottomBorder, mProgress, mAdvButton, bottomplayBtn, mVideoViewPlaceHolder, mControlPanel, topBar;
    private VideoView mVideoView;
    private GUIUpdater mUpdater;
    private Thread mUpdaterThread;
    private DialogInterface.OnKeyListener mOnKeyListener;
    private SeekBar mSeekBar;
    private SeekBar.OnSeekBarChangeListener mSeekListener;
    private View.OnClickListener mOnFullscreenBtnClickListener, mOnPlayBtnClickListener;
    private static final String TAG = "VideoPlayer",
            CURRENT_POS = "position",
            IS_PAUSE = "is_pause";

    @Override
    public void onBackPressed() {
        // In fullscreen the first back press only returns to normal mode; a press in normal mode
        // closes the activity with a fade-out.
        if(isFullscreenMode()){
            activateNormalMode();
        } else {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Either extra may be absent, which leaves the field null; a null or empty mAdvLink hides
        // the ad button below.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(TRACK_ID)) {
                mTrackId = bundle.getString(TRACK_ID);
            }
            if (bundle.containsKey(ADV_LINK)) {
                mAdvLink = bundle.getString(ADV_LINK);
            }
        }
        mWasPrepairedAfterResume = false;
        super.onCreate(savedInstanceState);
        View v = LayoutInflater.from(this).inflate(R.layout.widget_video_player, null, false);
        mVideoView = (VideoView) v.findViewById(R.id.videoView);
        setOnCompleteListener(mVideoView);
        setOnErrorListener(mVideoView);
        mControlPanel = v.findViewById(R.id.control_panel);
        mBottomBorder = v.findViewById(R.id.bottom_border);
        mVideoViewPlaceHolder = v.findViewById(R.id.holder);
        mProgress = v.findViewById(R.id.progress);
        mSeekBar = (SeekBar) v.findViewById(R.id.seekbar);
        setOnSeekListener(mSeekBar);
        setOnShareBtnClickListener(v.findViewById(R.id.share_btn));
        mFullscreenBtn = (ImageView) v.findViewById(R.id.fullscreen_btn);
        setOnFullscreenBtnClickListener(mFullscreenBtn);
        setOnPreparedListener(mVideoView);
        bottomplayBtn = v.findViewById(R.id.play_button);
        setOnPlayBtnClickListener(bottomplayBtn);
        mAdvButton = v.findViewById(R.id.adv_button);
        mAdvButton.setVisibility(TextUtils.isEmpty(mAdvLink) ? View.GONE : View.VISIBLE);
        setOnAdvBtnClickListener(mAdvButton);


        mPlayBtnIco = (ImageView) v.findViewById(R.id.play_button_ico);
        // The saved bundle holds these keys only if the player was prepared when it was saved;
        // otherwise the field defaults, 0 and false, stay.
        mPlayPos = savedInstanceState == null ? mPlayPos : savedInstanceState.getInt(CURRENT_POS, mPlayPos);
        mPauseAfterResume = savedInstanceState == null ? mPauseAfterResume : savedInstanceState.getBoolean(IS_PAUSE, mPauseAfterResume);
        mExitButton = (ImageView) v.findViewById(R.id.close_btn);
        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayer.this.onBackPressed();
            }
        });
        topBar = v.findViewById(R.id.top_bar);
        // Applies the layout for the current requested orientation before the view is shown.
        changeViews();
        setContentView(v);
        // The URL lookup does network work, so it runs off the main thread; the thread pool
        // executor lets it run beside other AsyncTasks instead of waiting behind them.
        new VideoUrlGetter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mTrackId);
    }


    /**
     * Fullscreen hides every control bar and stretches the video to MATCH_PARENT height; normal
     * mode shows the bars again but leaves the height alone, and onPrepared is where it goes back
     * to WRAP_CONTENT.
     */
    private void changeViews(){
        if(isFullscreenMode()){
            mBottomBorder.setVisibility(View.GONE);
            mControlPanel.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoView.setLayoutParams(params);
            topBar.setVisibility(View.GONE);
        } else {
            mBottomBorder.setVisibility(View.VISIBLE);
            mControlPanel.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fullscreen is not tracked in a field: it holds exactly when this activity requested
     * landscape, so turning the device alone does not count.
     */
    private boolean isFullscreenMode(){
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    private void activateFullscreenMode(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        changeViews();
    }

    private void activateNormalMode(){
        // UNSPECIFIED gives orientation control back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        changeViews();
    }

    private class VideoUrlGetter extends AsyncTask<String, Void, String> {

        /**
         * The target is 50 * 1024 = 51200 characters read from the test stream.
         */
        private final int BYTES_COUNT_FOR_TEST = 50 * 1024; // Kb

        /**
         * Does not follow the redirect: the request is made when the header is read, and the
         * Location header is returned, or null when the response has none. Network failures throw
         * IOException to doInBackground.
         */
        private String getRedirectUrl(final String url) throws IOException {
            URL uri = new URL(url);
            HttpURLConnection ucon = (HttpURLConnection) uri.openConnection();
            ucon.setInstanceFollowRedirects(false);
            String urlString = ucon.getHeaderField("Location");
            ucon.disconnect();
            return urlString;
        }

        /**
         * Times a GET of the test URL until about 51200 characters are read, and returns
         * characters per second; returns -1 when there is no entity or on a protocol or IO error.
         */
        private int getInternetSpeed(final String testVideoUrl) {
            try {
                long startTime = System.currentTimeMillis();
                HttpResponse resp = Network.executeGetRequest(testVideoUrl);
                HttpEntity entity = resp.getEntity();
                if (entity != null) {
                    InputStream is = entity.getContent();
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
                    char[] buf = new char[BYTES_COUNT_FOR_TEST];
                    int bytes, num = 0, need = BYTES_COUNT_FOR_TEST;
                    // Reads end at end of stream or once num reaches 51199 or more; a read may
                    // return fewer characters than asked, and the buffer is overwritten each pass
                    // because only the count matters.
                    do {
                        bytes = bReader.read(buf, 0, BYTES_COUNT_FOR_TEST);
                        if (bytes >= 0) {
                            num += bytes;
                        } else {
                            break;
                        }
                    } while (need - num > 1);
                    long duration = System.currentTimeMillis() - startTime;
                    // Closing reads the rest and gives the shared client its connection back.
                    bReader.close();
                    // Example: 51200 characters in 400 ms gives round(51200 * 1000 / 400) =
                    // 128000.
                    return Math.round((float) num * 1000 / duration);
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e2) {
            }
            return -1;
        }

        @Override
        protected String doInBackground(String... params) {
            String id = params[0];
            String trackUrl = Api.track(id);
            String response = Network.getStringFromGetRequest(trackUrl);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    String resUrl = null;
                    // q5 is resolved first because it is both a quality choice and the stream the
                    // speed test reads.
                    if (json.has("q5")) {
                        String q5Url = json.getString("q5");
                        resUrl = getRedirectUrl(q5Url);
                    }
                    // measured on the q5 stream, then scaled down with a safety margin; 0 without one
                    float speed = resUrl == null ? 0 : (getInternetSpeed(resUrl) / 1024 * 8 / 1.2f);
                    // Example: 128000 from getInternetSpeed is integer-divided to 125, times 8 is
                    // 1000, and divided by 1.2 is about 833. That passes 700, so q2 is used if
                    // present; otherwise q5 is used because the value is above 550. A result of -1
                    // integer-divides to 0, so only the q4 branch can match.
                    if (speed > 1200 & json.has("q3")) {
                        return getRedirectUrl(json.getString("q3"));
                    } else if (speed > 700 && json.has("q2")) {
                        return getRedirectUrl(json.getString("q2"));
                    } else if (speed > 550 && !TextUtils.isEmpty(resUrl)) {
                        return resUrl;
                    } else if (speed > 300 && json.has("q1")) {
                        return getRedirectUrl(json.getString("q1"));
                    } else if (json.has("q4")) {
                        return getRedirectUrl(json.getString("q4"));
                    }
                } catch (Exception e) {
                    // Any failure, whether in JSON parsing or a redirect lookup, is logged and
                    // ends with null, so onPostExecute sets no source.
                    Log.w(TAG, e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty result is ignored, and a source that is already playing is not replaced.
            if (!TextUtils.isEmpty(result) && mVideoView != null) {
                if (!mVideoView.isPlaying()) {
                    mVideoView.setVideoURI(Uri.parse(result));
                }
            }
        }
    }

    private void setOnAdvBtnClickListener(View advBtn) {
        advBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player closes only when openLink reports that it opened the link.
                if (sts.molodezhka.util.Utils.openLink(VideoPlayer.this, mAdvLink)) {
                    VideoPlayer.this.finish();
                }
            }
        });
    }

    private void setOnSeekListener(SeekBar seekBar) {
        // The listener is built once and reused on later calls.
        if (mSeekListener == null) {
            mSeekListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; GUIUpdater's setProgress calls arrive with fromUser
                    // false and so never feed back into seekTo. Progress is in milliseconds
                    // because the maximum is set to the duration.
                    if (fromUser) {
                        mVideoView.seekTo(progress);
                    }
                }
            };
        }
        seekBar.setOnSeekBarChangeListener(mSeekListener);
    }

    private void setOnShareBtnClickListener(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Forwards the share extras from this activity's intent, with null or 0 when a key
                // is missing.
                Bundle b = getIntent().getExtras();
                Intent intent = new Intent(VideoPlayer.this, ShareActivity.class);
                intent.putExtra("IMAGE_URL", b.getString("IMAGE_URL", null));
                intent.putExtra("Share_TEXT", b.getString("Share_TEXT", null));
                intent.putExtra("WIDGET_TYPE", b.getString("WIDGET_TYPE", null));
                intent.putExtra("WIDGET_UID", b.getLong("WIDGET_UID", 0L));
                startActivity(intent);
            }
        });
    }

    private void setOnFullscreenBtnClickListener(View v) {
        if (mOnFullscreenBtnClickListener == null) {
            mOnFullscreenBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    activateFullscreenMode();
                }
            };
        }
        mFullscreenBtn.setOnClickListener(mOnFullscreenBtnClickListener);
    }

    private void setOnPlayBtnClickListener(View v) {
        if (mOnPlayBtnClickListener == null) {
            mOnPlayBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The toggle follows the mIsPlaying flag rather than asking the VideoView.
                    if (mIsPlaying) {
                        mVideoView.pause();
                        setNotPlayingState();
                    } else {
                        mVideoView.start();
                        setPlayingState();
                    }
                }
            };
        }
        v.setOnClickListener(mOnPlayBtnClickListener);
    }

    private void setOnPreparedListener(VideoView videoView) {
        if (mOnPreparedListener == null) {
            mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
                    // WRAP_CONTENT undoes the MATCH_PARENT height set in fullscreen.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mVideoView.setLayoutParams(params);
                    // Marks a loaded source, which onPause, onSaveInstanceState and
                    // setPlayingState check before using the player.
                    mWasPrepairedAfterResume = true;
                    mProgress.setVisibility(View.GONE);
                    mSeekBar.setEnabled(true);
                    // A video left paused stays paused, and its placeholder stays over the view
                    // until play is pressed.
                    if(!mPauseAfterResume){
                        mVideoView.start();
                        mVideoViewPlaceHolder.setVisibility(View.GONE);
                    }
                }
            };
        }
        videoView.setOnPreparedListener(mOnPreparedListener);
    }

    private void setOnCompleteListener(VideoView videoView) {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Both completion and error only reset the button and flag to the not-playing
                // state.
                setNotPlayingState();
            }
        });
    }

    private void setOnErrorListener(VideoView videoView) {
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setNotPlayingState();
                // Returning false keeps the VideoView's default error handling.
                return false;
            }
        });
    }

    private void setPlayingState() {
        mIsPlaying = true;
        mPlayBtnIco.setImageResource(R.drawable.pause);
        // The placeholder stays over the view until a video is loaded, even if play was pressed
        // earlier.
        if (mWasPrepairedAfterResume) {
            mVideoViewPlaceHolder.setVisibility(View.GONE);
        }
    }

    private void setNotPlayingState() {
        mIsPlaying = false;
        mPlayBtnIco.setImageResource(R.drawable.play_triangle);
    }

    @Override
    public void onPause() {
        // Stopping the updater first ends the loop that keeps posting seek bar reads of the
        // VideoView.
        if (mUpdater != null) {
            mUpdater.stop();
        }
        // Position and pause flag are captured only for a loaded video, so leaving before the
        // video loads keeps the earlier values.
        if (mWasPrepairedAfterResume) {
            mPlayPos = mVideoView.getCurrentPosition();
            mPauseAfterResume = !mVideoView.isPlaying();
            mVideoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
       // Checks the orientation of the screen
       if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The window's fullscreen flag follows the reported configuration orientation, not the
            // requested one.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // TranslationManager stays stopped while the player is shown, and onDestroy starts it
        // again.
        TranslationManager.INSTANCE.stop();
        // Each resume starts a new updater and its thread. onPause ends it through stop().
        mUpdater = new GUIUpdater();
        mUpdaterThread = new Thread(mUpdater);
        mUpdaterThread.start();
        // A positive duration means a source is already loaded, as when the user returns from the
        // share screen; on the first resume there is none yet.
        mWasPrepairedAfterResume = mVideoView.getDuration() > 0;
        mVideoView.seekTo(mPlayPos);
        if (!mPauseAfterResume) {
            setPlayingState();
            // Without a loaded source only the button state changes here; playback starts later in
            // onPrepared.
            if (mWasPrepairedAfterResume) mVideoView.start();
        }
        // Until the video is loaded, the placeholder and progress view cover it and seeking is
        // disabled.
        if (!mWasPrepairedAfterResume) {
            mVideoViewPlaceHolder.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mSeekBar.setEnabled(false);
        } else {
            mVideoViewPlaceHolder.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
            mSeekBar.setEnabled(true);
        }
        overridePendingTransition(R.anim.fade_in, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Position and pause state are saved only for a loaded video.
        if (mWasPrepairedAfterResume) {
            outState.putInt(CURRENT_POS, mPlayPos);
            outState.putBoolean(IS_PAUSE, mPauseAfterResume);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        TranslationManager.INSTANCE.start();
        super.onDestroy();
    }

    private class GUIUpdater implements Runnable {
        /**
         * volatile so that the worker loop sees stop() called from the main thread.
         */
        private volatile boolean mNotStopped = true;

        public void stop() {
            this.mNotStopped = false;
        }

        @Override
        public void run() {
            // The worker thread only schedules work; reads of the VideoView and SeekBar updates
            // run on the main thread through this handler.
            Handler handler = new Handler(Looper.getMainLooper());
            final Runnable update = new Runnable() {
                @Override
                public void run() {
                    if (mVideoView.isPlaying()) {
                        int max = mVideoView.getDuration();
                        int pos = mVideoView.getCurrentPosition();
                        mSeekBar.setMax(max);
                        mSeekBar.setProgress(pos);
                    }
                }
            };
            // Posts an update every 300 ms until stop() is called. An interrupt is only logged,
            // and the loop goes on.
            while (this.mNotStopped) {
                handler.post(update);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
