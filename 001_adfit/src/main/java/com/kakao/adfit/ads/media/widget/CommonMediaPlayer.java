/*
 * Wraps the platform MediaPlayer with its own State value, updated by each override, so callers
 * can ask whether play, pause or duration are allowed without hitting the player's illegal-state
 * errors. Most platform calls that can throw are caught and turned into a default value or a
 * no-op. Registered CommonMediaPlayerListener objects hear of play, pause, mute, completion and
 * errors, both from these overrides and from the platform error, info and completion callbacks
 * installed in the constructor. Mute and audio focus are tied: unmuting asks for focus, muting
 * gives it up, and focus changes duck, pause or resume playback. The owner must call onPrepared
 * once preparation finishes to move the player to PREPARED.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.kakao.adfit.ads.AdCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonMediaPlayer extends MediaPlayer implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Takes effect on the next mute, unmute or release; it does not itself request or abandon
     * focus.
     */
    public void setEnableAudioFocus(boolean enable) {
        enableAudioFocus = enable;
        AdCommon.error("setEnableAudioFocus : " + enable);
    }

    /**
     * Duplicates by equals are skipped, so a listener added twice is still called once per event.
     */
    public void addListener(CommonMediaPlayerListener listener) {
        if (!listenerList.contains(listener)) listenerList.add(listener);
    }

    public void removeListener(CommonMediaPlayerListener listener) {
        listenerList.remove(listener);
    }

    public enum State {IDLE, ERROR, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, END}

    public State getState() {
        return currentState;
    }

    private State currentState;

    private static final String LOGTAG = CommonMediaPlayer.class.getSimpleName();

    public interface CommonMediaPlayerListener {
        void onPlayFinished();
        void onPaused();
        void onPlaying(boolean playState);
        void onMute(boolean mute);
        void onError();
    }

    /**
     * Most notifications iterate this list directly, so a listener should not add or remove
     * listeners inside those callbacks; only setComplete iterates a copy. release clears it, so no
     * listener is called after release.
     */
    List<CommonMediaPlayerListener> listenerList = new ArrayList<CommonMediaPlayerListener>();
    private AudioManager audioManager;
    /**
     * Starts at the int default, which is not the duck value, so the first gain does not touch the
     * volume.
     */
    private int prevAudioFocusState;
    boolean enableAudioFocus = false;

    public CommonMediaPlayer(Context context) {
        super();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Runs while currentState is still null, so the END check in setMute passes: currentMute
        // becomes true and volume 0. currentMute is never set back to null, so isMute always has a
        // value to unbox.
        setMute(true);
        setOnErrorListener(errorListener);
        setOnCompletionListener(completeListener);
        setOnInfoListener(infoListener);
        currentState = State.IDLE;
    }

    @Override
    public int getVideoWidth() {
        // Returns 0 instead of throwing when the platform rejects the call in the current state;
        // getVideoHeight and getCurrentPosition follow the same pattern.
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
            // Failures are dropped, so a seek the platform refuses simply does nothing.
            super.seekTo(msec);
        } catch (Exception ignore) {
        }
    }


    @Override
    public void reset() {
        super.reset();
        // The stream type is applied again after the platform reset so the next source plays on
        // the music stream; IDLE makes start a no-op and getDuration return -1 until the player is
        // prepared again.
        setAudioStreamType(AudioManager.STREAM_MUSIC);
        currentState = State.IDLE;
    }

    /**
     * The state changes before the listeners run, so a listener that starts or releases the
     * player keeps the state that gives. They run over a copy, as a listener may release it.
     */
    public void setComplete() {
        currentState = State.PLAYBACK_COMPLETED;
        for (CommonMediaPlayerListener listener : new ArrayList<CommonMediaPlayerListener>(listenerList)) {
            listener.onPlayFinished();
        }
    }

    public boolean isCompletedPlaying() {
        return currentState == State.PLAYBACK_COMPLETED;
    }

    public static boolean isSupportedVideoRenderingStart() {
        // MEDIA_INFO_VIDEO_RENDERING_START exists from API level 17, so older devices cannot rely
        // on the info callback to report playing.
        if (Build.VERSION.SDK_INT >= 17) return true;
        return false;
    }

    @Override
    public void start() {
        // Any other state, such as IDLE, PREPARING or END, makes start a no-op with no listener
        // call.
        if (currentState == State.PREPARED || currentState == State.STARTED || currentState == State.PAUSED || currentState == State.PLAYBACK_COMPLETED) {
            AdCommon.debug(LOGTAG, "start " + currentState.toString());
            try {
                super.start();
            } catch (Exception ignore) {
            }
            // Example: the first start after preparation on API 17 or later sends nothing here and
            // waits for infoListener's onPlaying(true); a resume from PAUSED, a restart from
            // PLAYBACK_COMPLETED, or any start below API 17 sends onPlaying(false) at once.
            if (currentState == State.PREPARED && isSupportedVideoRenderingStart()) {
                // playing is reported by MEDIA_INFO_VIDEO_RENDERING_START
            } else {
                for (CommonMediaPlayerListener listener : listenerList) {
                    listener.onPlaying(false);
                }
            }
            // Set after the listeners run, so during onPlaying getState still returns the earlier
            // state.
            currentState = State.STARTED;
        }
    }

    @Override
    public void pause() {
        AdCommon.debug(LOGTAG, "doPause " + currentState);
        // Checks the platform's playing flag, not currentState, so a player that is not actually
        // playing is left alone and no onPaused is sent.
        if (!isPlaying()) return;
        try {
            super.pause();
            for (CommonMediaPlayerListener listener : listenerList) {
                listener.onPaused();
            }
            // Listeners and the PAUSED state follow only a successful platform pause; if it
            // throws, the state stays as it was.
            currentState = State.PAUSED;
        } catch (Exception ignore) {
        }
    }

    @Override
    public void prepareAsync() {
        // Skipped once PREPARED, so a repeat call after onPrepared does not prepare again. A throw
        // from the platform goes through the error path, which resets the player and loads
        // lastPath again.
        if (currentState == State.PREPARED) return;

        AdCommon.debug(LOGTAG, "prepareAsync");
        try {
            super.prepareAsync();
            currentState = State.PREPARING;
        } catch (Exception e) {
            onErrorThings(e);
        }
    }

    private String lastPath;

    @Override
    public void setDataSource(String path) {
        AdCommon.debug(LOGTAG, "setDataSource path : " + path);
        // Recorded before the null check and the platform call, so the error path reloads this
        // path even when this attempt failed. A null path only records null and leaves the state
        // unchanged.
        lastPath = path;
        if (path != null) {
            try {
                super.setDataSource(path);
                currentState = State.INITIALIZED;
            } catch (Exception ignore) {
            }
        }
    }


    @Override
    public void setDisplay(SurfaceHolder sh) {
        try {
            super.setDisplay(sh);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void setSurface(Surface surface) {
        try {
            super.setSurface(surface);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void release() {
        try {
            AdCommon.debug(LOGTAG, "CommonMediaPlayer , release - START");
            // END is set before the platform release, so later setMute calls and the duck handlers
            // leave the released player alone. Only IllegalStateException is caught here.
            abandonFocus();
            listenerList.clear();
            currentState = State.END;
            super.release();
            AdCommon.debug(LOGTAG, "CommonMediaPlayer , release - END");
        } catch (IllegalStateException ignore) {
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
        // Example: in IDLE, INITIALIZED, PREPARING, ERROR or END this returns -1 without asking
        // the platform, so callers must treat a negative value as unknown.
        if (currentState != State.PREPARED && currentState != State.STARTED && currentState != State.PAUSED
                && currentState != State.STOPPED && currentState != State.PLAYBACK_COMPLETED) {
            return -1;
        }

        return super.getDuration();
    }

    @Override
    public void setLooping(boolean looping) {
        try {
            super.setLooping(looping);
        } catch (Exception ignore) {
        }
    }

    public boolean isPause() {
        return currentState == State.PAUSED;
    }

    public boolean isPrepared() {
        return currentState == State.PREPARED;
    }

    public boolean isReadyForPlay() {
        return currentState == State.PREPARED || currentState == State.STARTED || currentState == State.PAUSED
                || currentState == State.PLAYBACK_COMPLETED;
    }

    public boolean isPreparing() {
        if (currentState == State.PREPARING) return true;

        return false;
    }

    public boolean isEnd() {
        if (currentState == State.END) return true;

        return false;
    }

    public void mute() {
        setMute(true);
    }

    public void unmute() {
        setMute(false);
    }

    private Boolean currentMute;

    private void setMute(boolean mute) {
        if (currentState == State.END) return;

        // Listeners hear onMute on every call, even when the value is unchanged; only the focus
        // and volume work below is skipped for a repeat. Example: calling mute() twice gives two
        // onMute(true) calls but one setVolume(0, 0).
        for (CommonMediaPlayerListener listener : listenerList) {
            listener.onMute(mute);
        }

        if (currentMute != null && currentMute == mute)
            return;

        if (mute) {
            abandonFocus();
            setVolume(0.0f, 0.0f);
        } else {
            requestFocus();
            setVolume(1.0f, 1.0f);
        }
        currentMute = mute;
    }

    public boolean isMute() {
        return currentMute;
    }

    /**
     * Called by the owner's prepared callback; with true it starts at once, and start accepts the
     * call because the state is now PREPARED.
     */
    public void onPrepared(boolean playOnSurprared) {
        currentState = State.PREPARED;
        if (playOnSurprared) start();
    }

    private void requestFocus() {
        // Both focus helpers do nothing unless setEnableAudioFocus(true) was called; the request
        // asks for lasting gain on the music stream.
        if (audioManager != null && enableAudioFocus) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            AdCommon.error("requestFocus : ");
        }
    }

    private void abandonFocus() {
        if (audioManager != null && enableAudioFocus) {
            audioManager.abandonAudioFocus(this);
            AdCommon.error("abandonFocus : ");
        }
    }

    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducks to a tenth of full volume; the END check keeps setVolume away from a
                // released player.
                if (currentState != State.END) setVolume(0.1f, 0.1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pauseByFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A lasting loss pauses and mutes, and mute also abandons focus, so nothing
                // resumes until an unmute requests focus again.
                pause();
                mute();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                // Example: a duck drops the volume to 0.1, then a transient loss pauses playback
                // while the stored state stays the duck value; the next gain restores 1.0 and
                // resumes the playback that the focus loss paused.
                if (prevAudioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    setVolume(1.0f, 1.0f);
                }

                startByFocus();
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                if (currentState != State.END) setVolume(1.0f, 1.0f);
                break;
        }

        // Remembered so that a later gain knows whether it follows a duck; a transient loss after a
        // duck keeps the duck.
        if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || prevAudioFocusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            prevAudioFocusState = focusChange;
        }
        AdCommon.info("onAudioFocusChange : " + focusChange);
    }

    /**
     * Set only by a focus-driven pause and cleared by the resume it allows; a plain pause() does
     * not set it, so a gain never restarts playback that was paused through pause().
     */
    boolean pauseByFocus = false;

    private void startByFocus() {
        if (isPause() && pauseByFocus) {
            start();
            pauseByFocus = false;
        }
    }

    private void pauseByFocus() {
        if (isPlaying()) {
            pause();
            pauseByFocus = true;
        }
    }

    private void onErrorThings(Exception e) {
        // Both overloads collect lastPath and the current state, add either the exception text or
        // the what and extra codes, and pass the map on.
        Map<String, String> map = makeBasicStateMap();
        map.put("Exception", e.toString());
        onErrorThings(map);
    }

    private void onErrorThings(int what, int extra) {
        Map<String, String> map = makeBasicStateMap();
        map.put("what", String.valueOf(what));
        map.put("extra", String.valueOf(extra));
        onErrorThings(map);
    }

    private void onErrorThings(Map<String, String> map) {
        // Listeners hear onError first. The player is then reset to IDLE and the last path is
        // loaded again, leaving it INITIALIZED when that path is non-null and accepted, ready to
        // be prepared again. Errors from the reload are dropped.
        for (CommonMediaPlayerListener listener : listenerList) {
            listener.onError();
        }

        try {
            reset();
            setDataSource(lastPath);
        } catch (Exception ignore) {
        }

    }

    private Map<String, String> makeBasicStateMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("lastPath", lastPath);
        map.put("state", String.valueOf(currentState));
        return map;
    }

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            AdCommon.debug(LOGTAG, "onErrorListener" + what + ", " + extra);
            // Returning true marks the error as handled, so the platform does not go on to call
            // the completion listener.
            currentState = State.ERROR;
            // This one what and extra pair only records ERROR, with no listener call and no reset;
            // every other pair goes through the recovery path.
            if (what == -38 && extra == 0) {
                return true;
            }
            onErrorThings(what, extra);
            return true;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // This event is the source of onPlaying(true), which stands in for the notice that
            // start skipped on its first call from PREPARED.
            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                AdCommon.debug(LOGTAG, "onInfo : MEDIA_INFO_VIDEO_RENDERING_START");

                for (CommonMediaPlayerListener listener : listenerList) {
                    listener.onPlaying(true);
                }
            } else if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                AdCommon.debug(LOGTAG, "onInfo : MEDIA_INFO_BUFFERING_START");
            } else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                AdCommon.debug(LOGTAG, "onInfo : MEDIA_INFO_BUFFERING_END");
            }
            return false;
        }
    };

    private MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The end of playback moves the state to PLAYBACK_COMPLETED, and start accepts that
            // state to play again.
            setComplete();
        }
    };
}
