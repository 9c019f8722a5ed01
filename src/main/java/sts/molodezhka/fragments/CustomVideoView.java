package sts.molodezhka.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells its PlayPauseListener when playback starts or pauses, whether the user,
 * the MediaController or the activity asked for it.
 */
public class CustomVideoView extends VideoView {

    /**
     * The player handed to the last onPrepared, kept by the activities for pause and play.
     */
    public MediaPlayer localPlayer;
    private PlayPauseListener mPlayPauseListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null removes the listener.
     */
    public void setPlayPauseListener(PlayPauseListener listener) {
        mPlayPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (mPlayPauseListener != null) {
            mPlayPauseListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mPlayPauseListener != null) {
            mPlayPauseListener.onPause();
        }
    }

    public interface PlayPauseListener {
        public void onPlay();
        public void onPause();
    }
}
