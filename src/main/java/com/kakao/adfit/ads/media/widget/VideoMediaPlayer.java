/*
 * Wraps the platform MediaPlayer with its own state field, guarded calls, a list of playback
 * listeners and audio focus handling. The state moves to INITIALIZED through setDataSource and to
 * PREPARING through prepareAsync. It reaches PREPARED only when finishPreparing is called from
 * outside, then moves through STARTED, PAUSED and PLAYBACK_COMPLETED, and becomes END after
 * release; start and getDuration check it before touching the platform player. Many platform calls
 * are wrapped so their exceptions are swallowed or routed to the error path, and an error notifies
 * listeners, resets the player and reloads the last data source, so it must be prepared again
 * before it can play.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.kakao.adfit.ads.AdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoMediaPlayer extends MediaPlayer implements AudioManager.OnAudioFocusChangeListener {

    private static final String logTag = VideoMediaPlayer.class.getSimpleName();

    /**
     * Focus is requested and abandoned only while this flag is true, and the flag is read on each
     * mute change, so it has to be set before unmuting to take effect.
     */
    public void setUseAudioFocus(boolean useAudioFocus) {
        this.useAudioFocus = useAudioFocus;
    }

    public enum PlayerState {
        IDLE,
        ERROR,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        END,
        ;
    }

    /**
     * Listeners hear of completion, pause, playback start, mute changes and errors; onPlaying gets
     * false when start is passed through and true when the first video frame renders.
     */
    public interface PlaybackListener {
        void onPlayFinished();

        void onPaused();

        void onPlaying(boolean visible);

        void onMute(boolean mute);

        void onError();
    }

    /**
     * Adding the same listener twice has no effect; release empties the list.
     */
    public void addListener(PlaybackListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    List<PlaybackListener> listeners = new ArrayList<PlaybackListener>();
    private AudioManager audioManager;
    private String dataSourcePath;
    @SuppressWarnings("FieldCanBeLocal")
    private Boolean muted;

    private PlayerState state;

    public PlayerState getState() {
        return state;
    }

    /**
     * The constructor mutes first, and since muted starts null that call always sets the volume to
     * zero; isMuted unboxes muted, so it depends on this having run.
     */
    public VideoMediaPlayer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.setMuted(true);
        this.setOnErrorListener(errorListener);
        this.setOnCompletionListener(completionListener);
        this.setOnInfoListener(infoListener);
        state = PlayerState.IDLE;
    }

    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Width, height and position read 0, and seekTo does nothing, when the platform player throws,
     * e.g. in a state where the call is not allowed.
     */
    @Override
    public int getVideoWidth() {
        try {
            return super.getVideoWidth();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getVideoHeight() {
        try {
            return super.getVideoHeight();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        try {
            return super.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }

    }

    @Override
    public void seekTo(int msec) {
        try {
            super.seekTo(msec);
        } catch (Exception e) {
        }
    }

    @Override
    public void reset() {
        // A reset clears the platform player's settings, so the stream type is set again and the
        // state goes back to IDLE; setDataSource must follow before preparing.
        super.reset();
        this.setAudioStreamType(AudioManager.STREAM_MUSIC);
        state = PlayerState.IDLE;
    }

    public void notifyPlaybackCompleted() {
        // State changes before the listeners run, so a listener that starts or releases the player
        // keeps the state that gives. They run over a copy, as a release clears the list.
        state = PlayerState.PLAYBACK_COMPLETED;
        for (PlaybackListener listener : new ArrayList<PlaybackListener>(listeners)) {
            listener.onPlayFinished();
        }
    }

    public boolean isPlaybackCompleted() {
        return state == PlayerState.PLAYBACK_COMPLETED;
    }

    @Override
    public void start() {
        // Start is passed to the platform player only from these four states; from any other, e.g.
        // IDLE or PREPARING, the call is dropped.
        if (state == PlayerState.PREPARED
                || state == PlayerState.STARTED
                || state == PlayerState.PAUSED
                || state == PlayerState.PLAYBACK_COMPLETED) {
            AdLog.log(logTag, "start " + state.toString());

            try {
                super.start();
            } catch (Exception e) {

            }
            // On API 17 and later the first start from PREPARED sends no onPlaying(false), as the
            // rendering-start info event sends onPlaying(true) once the first frame shows; other
            // starts and older versions send it here.
            if (state != PlayerState.PREPARED || !isJellyBeanMr1OrLater()) {
                for (PlaybackListener listener : listeners) {
                    listener.onPlaying(false);
                }
            }
            state = PlayerState.STARTED;
        }
    }

    @Override
    public void pause() {
        AdLog.log(logTag, "doPause " + state);
        // If nothing is playing the call returns before any listener is told or the state changes;
        // isPlaying reads false when the platform player throws.
        if (!isPlaying()) {
            return;
        }
        try {
            super.pause();
            for (PlaybackListener listener : listeners) {
                listener.onPaused();
            }
            state = PlayerState.PAUSED;
        } catch (Exception e) {

        }
    }

    @Override
    public void prepareAsync() {
        // A prepared or preparing player is not prepared twice. A failure goes through the error
        // path, which resets the player and reloads the last path.
        if (state == PlayerState.PREPARED || state == PlayerState.PREPARING) {
            return;
        }
        AdLog.log(logTag, "prepareAsync");
        try {
            super.prepareAsync();
            state = PlayerState.PREPARING;
        } catch (Exception e) {
            reportException(e);
        }

    }

    @Override
    public void setDataSource(String path) {
        AdLog.log(logTag, "setDataSource path : " + dataSourcePath);
        // The path is kept even when it is null or the platform call fails, because the error path
        // reloads it after each reset.
        dataSourcePath = path;
        if (path != null) {
            try {
                super.setDataSource(path);
                state = PlayerState.INITIALIZED;
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        try {
            super.setDisplay(surfaceHolder);
        } catch (Exception e) {

        }
    }

    @Override
    public void setSurface(Surface surface) {
        try {
            super.setSurface(surface);
        } catch (Exception e) {

        }
    }

    @Override
    public void release() {
        // Focus is given up and the listeners dropped before the platform release, so later
        // listener loops find an empty list; the END state makes later mute and duck handling
        // return early.
        try {
            AdLog.log(logTag, "CommonMediaPlayer , release - START");
            abandonAudioFocus();
            listeners.clear();
            state = PlayerState.END;
            super.release();
            AdLog.log(logTag, "CommonMediaPlayer , release - END");
        } catch (IllegalStateException e) {

        }
    }

    @Override
    public boolean isPlaying() {
        try {
            return super.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public int getDuration() {
        // Duration is read only in states where the platform player has one; elsewhere, e.g. IDLE,
        // INITIALIZED or PREPARING, it returns -1.
        if ((state == PlayerState.PREPARED)
                || (state == PlayerState.STARTED)
                || (state == PlayerState.PAUSED)
                || (state == PlayerState.STOPPED)
                || (state == PlayerState.PLAYBACK_COMPLETED)) {
            return super.getDuration();
        }
        return -1;
    }

    @Override
    public void setLooping(boolean looping) {
        try {
            super.setLooping(looping);
        } catch (Exception e) {

        }
    }

    public boolean isPaused() {
        return state == PlayerState.PAUSED;
    }

    public boolean isPrepared() {
        return state == PlayerState.PREPARED;
    }

    public boolean isPlayable() {
        return (state == PlayerState.PREPARED)
                || (state == PlayerState.STARTED)
                || (state == PlayerState.PAUSED)
                || (state == PlayerState.PLAYBACK_COMPLETED);
    }

    public boolean isPreparing() {
        return state == PlayerState.PREPARING;
    }

    public boolean isReleased() {
        return state == PlayerState.END;
    }

    public void mute() {
        setMuted(true);
    }

    public void unmute() {
        setMuted(false);
    }

    private void setMuted(boolean shouldMute) {
        if (state == PlayerState.END) {
            return;
        }
        try {
            // A repeat of the current mute value skips the volume and focus change, but the
            // finally block still tells every listener, so onMute fires on each call that gets
            // past the END check.
            if (muted != null && muted == shouldMute) {
                return;
            }
            if (shouldMute) {
                abandonAudioFocus();
                setVolume(0, 0);
            } else {
                requestAudioFocus();
                setVolume(1, 1);
            }
            muted = shouldMute;
        } finally {
            for (PlaybackListener listener : listeners) {
                listener.onMute(shouldMute);
            }
        }
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * The platform prepared callback does not change the state by itself; this call marks the
     * player PREPARED so start will go through, and with autoStart it starts at once.
     */
    public void finishPreparing(boolean autoStart) {
        state = PlayerState.PREPARED;
        if (autoStart) {
            start();
        }
    }

    boolean useAudioFocus = false;

    private void requestAudioFocus() {
        if (audioManager != null && useAudioFocus) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            AdLog.log(logTag, "requestFocus : ");
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null && useAudioFocus) {
            audioManager.abandonAudioFocus(this);
            AdLog.log(logTag, "abandonFocus : ");
        }
    }

    /**
     * Holds the focus code of the last callback, kept at a duck across a following transient loss,
     * so a later gain knows whether to undo the duck.
     */
    private int lastFocusChange;

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == PlayerState.END) {
                    break;
                }
                setVolume(0.1f, 0.1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pauseForFocusLoss();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses and mutes, and muting also gives focus up when focus
                // handling is on.
                pause();
                mute();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                // Full volume is restored only if the last change was a duck, which a transient loss
                // after it keeps recorded. After a transient loss alone the volume was never lowered.
                if (lastFocusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    setVolume(1f, 1f);
                }
                resumeAfterFocusGain();
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                if (state == PlayerState.END) {
                    break;
                }
                setVolume(1f, 1f);
                break;
        }
        // This is recorded after every callback, including codes that are not handled above, but a
        // transient loss does not replace a duck.
        if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || lastFocusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            lastFocusChange = focusChange;
        }
        AdLog.log(logTag, "onAudioFocusChange : " + focusChange);
    }

    /**
     * Set only when a transient focus loss paused running playback, so a pause made by the caller
     * is not undone when focus returns.
     */
    boolean resumeOnFocusGain = false;

    private void resumeAfterFocusGain() {
        // This calls the platform start directly instead of start, so listeners always get
        // onPlaying(false) here, and the flag is cleared once it has been used.
        if (isPaused() && resumeOnFocusGain) {
            if (state == PlayerState.PREPARED
                    || state == PlayerState.STARTED
                    || state == PlayerState.PAUSED
                    || state == PlayerState.PLAYBACK_COMPLETED) {
                AdLog.log(logTag, "start " + state.toString());

                try {
                    super.start();
                } catch (Exception e) {

                }
                for (PlaybackListener listener : listeners) {
                    listener.onPlaying(false);
                }
                state = PlayerState.STARTED;
            }
            resumeOnFocusGain = false;
        }
    }


    private void pauseForFocusLoss() {
        if (isPlaying()) {
            pause();
            resumeOnFocusGain = true;
        }
    }

    /**
     * Both report paths build the same info map of last path and state, add the exception or the
     * error codes, and pass it to notifyError.
     */
    private void reportException(Exception e) {

        Map<String, String> errorInfo;
        errorInfo = createErrorInfo();
        errorInfo.put("Exception", e.toString());
        notifyError(errorInfo);
    }

    private void reportError(int what, int extra) {
        Map<String, String> errorInfo = createErrorInfo();
        errorInfo.put("what", String.valueOf(what));
        errorInfo.put("extra", String.valueOf(extra));
        notifyError(errorInfo);
    }

    private void notifyError(Map<String, String> errorInfo) {
        // Listeners run over a copy, then the player is reset and given the last path again,
        // leaving it INITIALIZED when that path is set and loads, so the owner must prepare it
        // again.
        for (PlaybackListener listener : new ArrayList<PlaybackListener>(listeners)) {
            listener.onError();
        }
        try {
            this.reset();
            this.setDataSource(dataSourcePath);
        } catch (Exception ignored) {

        }
    }

    private Map<String, String> createErrorInfo() {
        Map<String, String> errorInfo = new HashMap<String, String>();
        errorInfo.put("lastPath", dataSourcePath);
        errorInfo.put("state", String.valueOf(state));
        return errorInfo;
    }

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            AdLog.log(logTag, "onErrorListener" + what + ", " + extra);
            state = PlayerState.ERROR;

            // The (-38, 0) error is consumed without resetting the player.
            if (what == -38 && extra == 0) {
                return true;
            }
            reportError(what, extra);
            // Returning true marks the error as handled, so the platform player does not go on to
            // call the completion listener.
            return true;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                AdLog.log(logTag, "onInfo : MEDIA_INFO_VIDEO_RENDERING_START");
                for (PlaybackListener listener : listeners) {
                    listener.onPlaying(true);
                }
            } else if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                AdLog.log(logTag, "onInfo : MEDIA_INFO_BUFFERING_START");
            } else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                AdLog.log(logTag, "onInfo : MEDIA_INFO_BUFFERING_END");
            }

            // Returning false leaves the event marked as not handled; only rendering start reaches
            // the listeners, and buffering events are just logged.
            return false;
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Natural completion goes through notifyPlaybackCompleted, so state and listeners
            // change the same way as when it is called from outside.
            notifyPlaybackCompleted();
        }
    };
}
