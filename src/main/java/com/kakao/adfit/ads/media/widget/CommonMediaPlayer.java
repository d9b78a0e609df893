/*
 * Wraps the platform MediaPlayer with its own state field so calls that would be illegal in the
 * current state are skipped or answered with defaults instead of throwing. Starts, pauses, mute
 * changes, completion and errors are passed on to the registered CommonMediaPlayerListeners. The
 * player starts muted; unmuting requests audio focus and muting gives it up, and focus changes
 * then pause, duck or resume playback when focus handling is enabled. PREPARED is reached only
 * through onPrepared, so start, getDuration and the readiness checks treat the player as not ready
 * until it is called.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.kakao.adfit.ads.AdCommon;
import com.kakao.adfit.ads.BuildConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommonMediaPlayer extends MediaPlayer implements AudioManager.OnAudioFocusChangeListener {
    private static final String LOGTAG = CommonMediaPlayer.class.getSimpleName();

    /**
     * States as tracked in currentState; they change only where this class assigns them, so a
     * platform change that triggers no callback here is not seen.
     */
    public enum State {
        IDLE,
        ERROR,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        END
    }

    /**
     * onPlaying(true) comes from the first rendered frame, onPlaying(false) from a start call.
     */
    public interface CommonMediaPlayerListener {
        void onPlayFinished();

        void onPaused();

        void onPlaying(boolean rendered);

        void onMute(boolean isMute);

        void onError();
    }

    /**
     * Kept in registration order; addListener skips duplicates and release clears the list.
     */
    List<CommonMediaPlayerListener> listenerList = new ArrayList<CommonMediaPlayerListener>();

    private AudioManager audioManager;
    // 현재 재생하려는 파일 정보 ( URI , 로컬 캐쉬 등등 )
    private String lastPath;

    /**
     * Null until the end of the constructor; the setMute call before that sees a non-END state and
     * goes ahead.
     */
    private State currentState;

    /**
     * Boxed so null means no mute state yet; the constructor sets it to true, so isMute can unbox
     * it afterwards.
     */
    private Boolean currentMute;
    /**
     * Off by default: requestFocus and abandonFocus do nothing until setEnableAudioFocus(true).
     */
    boolean enableAudioFocus = false;


    public State getState() {
        return currentState;
    }

    public CommonMediaPlayer(Context context) {

        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        setAudioStreamType(AudioManager.STREAM_MUSIC);

        // 무음으로 시작
        setMute(true);

        setOnErrorListener(errorListener);
        setOnCompletionListener(completeListener);
        setOnInfoListener(infoListener);

        currentState = State.IDLE;
    }

    @Override
    public int getVideoWidth() {
        // The size and position getters answer 0 whenever the platform call throws.
        try {
            return super.getVideoWidth();
        } catch (Exception ignore) {
            return 0;
        }
    }

    @Override
    public int getVideoHeight() {
        try {
            return super.getVideoHeight();
        } catch (Exception ignore) {
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        try {
            return super.getCurrentPosition();
        } catch (Exception ignore) {
            return 0;
        }
    }

    @Override
    public void seekTo(int msec) {
        try {
            super.seekTo(msec);
        } catch (Exception ignore) {
        }
    }

    public void addListener(CommonMediaPlayerListener callback) {
        if (!listenerList.contains(callback)) {
            listenerList.add(callback);
        }
    }

    public void removeListener(CommonMediaPlayerListener callback) {
        listenerList.remove(callback);
    }

    @Override
    public void reset() {
        // Puts the tracked state back to IDLE so setDataSource may follow; the stream type is set
        // again after the platform reset.
        super.reset();
        setAudioStreamType(AudioManager.STREAM_MUSIC);
        currentState = State.IDLE;
    }

    public void setComplete() {
        // The state changes before the listeners run, so a listener that starts or releases the
        // player keeps the state that gives. A copy, as a listener may release the player.
        currentState = State.PLAYBACK_COMPLETED;
        for (CommonMediaPlayerListener lis : new ArrayList<CommonMediaPlayerListener>(listenerList)) {
            lis.onPlayFinished();
        }
    }

    public boolean isCompletedPlaying() {
        return (currentState == State.PLAYBACK_COMPLETED);
    }

    @Override
    public void start() {
        // Only PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETED may start; in any other state the
        // call does nothing and no listener is told.
        if (currentState == State.PREPARED
                || currentState == State.STARTED
                || currentState == State.PAUSED
                || currentState == State.PLAYBACK_COMPLETED) {
            AdCommon.debug(LOGTAG, "start " + currentState.toString());
            try {
                super.start();
            } catch (Exception ignore) {
            }

            // On API 17 and later the first start from PREPARED leaves the playing event to the
            // MEDIA_INFO_VIDEO_RENDERING_START callback, which sends onPlaying(true); every other
            // start sends onPlaying(false) at once.
            if (currentState != State.PREPARED || !isSupportedVideoRenderingStart()) {
                for (CommonMediaPlayerListener lis : listenerList) {
                    lis.onPlaying(false);// 실제 시작
                }
            }

            // STARTED is set even when the platform start threw, since that exception is ignored.
            currentState = State.STARTED;
        }
    }

    @Override
    public void pause() {

        AdCommon.debug(LOGTAG, "doPause " + currentState);
        // Pausing when not playing does nothing, so listeners hear onPaused only for a real pause;
        // if the platform call throws, neither the event nor the PAUSED state is applied.
        if (!isPlaying()) {
            return;
        }

        try {
            super.pause();
            for (CommonMediaPlayerListener lis : listenerList) {
                lis.onPaused();
            }
            currentState = State.PAUSED;

        } catch (Exception ignore) {
        }

    }

    @Override
    public void prepareAsync() {
        // Skipped once PREPARED; a platform failure goes through onErrorThings, which resets the
        // player and sets lastPath again.
        if (currentState == State.PREPARED) {
            return;
        }

        AdCommon.debug(LOGTAG, "prepareAsync");

        try {
            super.prepareAsync();
            currentState = State.PREPARING;
        } catch (Exception e) {
            onErrorThings(e);
        }
    }

    @Override
    public void setDataSource(String path) {
        AdCommon.debug(LOGTAG, "setDataSource path : " + lastPath);
        // A null path is remembered but not set, so the state stays as it was.
        lastPath = path;

        if (path != null) {
            try {
                super.setDataSource(path);
                currentState = State.INITIALIZED;
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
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
            abandonFocus();
            // Listeners are cleared before the platform release, so no event reaches them
            // afterwards; END also makes later setMute calls return early.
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
        // -1 outside the states where a duration is known.
        if (currentState == State.PREPARED
                || currentState == State.STARTED
                || currentState == State.PAUSED
                || currentState == State.STOPPED
                || currentState == State.PLAYBACK_COMPLETED) {
            return super.getDuration();
        } else {
            return -1;
        }
    }

    @Override
    public void setLooping(boolean looping) {
        try {
            super.setLooping(looping);
        } catch (Exception ignore) {
        }
    }

    public boolean isPause() {
        return (currentState == State.PAUSED);
    }

    public boolean isPrepared() {
        return (currentState == State.PREPARED);
    }

    /**
     * Exactly the states from which start() will run.
     */
    public boolean isReadyForPlay() {
        return (currentState == State.PREPARED
                || currentState == State.STARTED
                || currentState == State.PAUSED
                || currentState == State.PLAYBACK_COMPLETED);
    }

    public boolean isPreparing() {
        return (currentState == State.PREPARING);
    }

    public boolean isEnd() {
        return (currentState == State.END);
    }

    public void mute() {
        setMute(true);
    }

    public void unmute() {
        setMute(false);
    }

    private void setMute(boolean mute) {
        // After release nothing changes and no listener is told.
        if (currentState == State.END) {
            return;
        }
        try {
            // Repeating the current value returns early, but the finally block still runs, so
            // listeners hear onMute on every call that passes the END check.
            if (currentMute != null && currentMute == mute) {
                return;
            }

            // With focus handling enabled, focus is thus held only while sound is on.
            if (mute) {
                abandonFocus();
                setVolume(0, 0);
            } else {
                requestFocus();
                setVolume(1, 1);
            }
            currentMute = mute;
        } finally {

            for (CommonMediaPlayerListener lis : listenerList) {
                lis.onMute(mute);
            }
        }
    }

    public boolean isMute() {
        return currentMute;
    }

    /**
     * The only place PREPARED is set; with autoPlay the start() that follows sees PREPARED and, on
     * API 17 and later, waits for the rendering callback to report playing.
     */
    public void onPrepared(boolean autoPlay) {
        currentState = State.PREPARED;
        if (autoPlay) {
            start();
        }
    }

    public void setEnableAudioFocus(boolean enable) {
        this.enableAudioFocus = enable;
    }

    private void requestFocus() {
        if (audioManager != null && enableAudioFocus) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            AdCommon.debug(LOGTAG, "requestFocus : ");
        }
    }

    private void abandonFocus() {
        if (audioManager != null && enableAudioFocus) {
            audioManager.abandonAudioFocus(this);
            AdCommon.debug(LOGTAG, "abandonFocus : ");
        }
    }

    /**
     * Previous focus change, read by the GAIN case below.
     */
    private int prevAudioFocusState;

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // This gain value restores full volume without resuming playback.
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                if (currentState != State.END) {
                    setVolume(1, 1);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A lasting loss pauses and mutes; mute also gives up focus, and pauseByFocus is
                // not set, so a later gain does not resume.
                pause();
                mute();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (currentState != State.END) {
                    setVolume(0.1f, 0.1f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pauseByFocus();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                // Full volume is restored only when the previous change was a ducked loss, which a
                // transient loss after it keeps recorded. prevAudioFocusState is updated after the
                // switch, so it still holds that previous value here.
                if (prevAudioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    setVolume(1, 1);
                }
                startByFocus();
                break;
        }

        // Example: CAN_DUCK, then LOSS_TRANSIENT, then GAIN: the transient loss is not recorded,
        // so GAIN still sees CAN_DUCK and restores volume 1. A plain LOSS_TRANSIENT followed by
        // GAIN records the loss, so GAIN resumes without touching the volume.
        if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || prevAudioFocusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            prevAudioFocusState = focusChange;
        }
        AdCommon.info("onAudioFocusChange : " + focusChange);
    }

    /**
     * Set only when a transient focus loss paused a playing player; startByFocus clears it once it
     * runs on a paused player.
     */
    boolean pauseByFocus = false;

    @SuppressWarnings("deprecation")
    private void startByFocus() {
        if (BuildConfig.DEBUG) {
            AdCommon.info("startByFocus");
        }

        // Resumes only a paused player flagged by pauseByFocus; it calls the platform start
        // directly and always sends onPlaying(false), unlike start().
        if (isPause() && pauseByFocus) {
            if (currentState == State.PREPARED
                    || currentState == State.STARTED
                    || currentState == State.PAUSED
                    || currentState == State.PLAYBACK_COMPLETED) {
                AdCommon.debug(LOGTAG, "start " + currentState.toString());
                try {
                    super.start();
                } catch (Exception ignore) {
                }

                for (CommonMediaPlayerListener lis : listenerList) {
                    lis.onPlaying(false);// 실제 시작
                }

                currentState = State.STARTED;
            }
            pauseByFocus = false;
        }

    }

    private void pauseByFocus() {
        if (BuildConfig.DEBUG) {
            AdCommon.info("pauseByFocus");
        }

        if (isPlaying()) {
            pause();
            pauseByFocus = true;
        }
    }

    private void onErrorThings(Exception e) {
        Map<String, String> map = makeBasicStateMap();
        map.put("Exception", e.toString());
        onErrorThings(map);
    }

    private void onErrorThings(int what, int extra) {
        Map<String, String> map = makeBasicStateMap();
        map.put("what", String.valueOf(what));
        map.put("extra", String.valueOf(extra));

        String message;
        if (BuildConfig.DEBUG) {
            message = String.format(Locale.US, "동영상 재생 에러 (%d,%d)", what, extra);
        }
        onErrorThings(map);
    }

    /**
     * Every error path ends here: each listener gets onError, then the player is reset and
     * lastPath set again, which leaves it INITIALIZED when that succeeds, ready for another
     * prepareAsync.
     */
    private void onErrorThings(Map<String, String> map) {
        for (CommonMediaPlayerListener lis : listenerList) {
            lis.onError();
        }
        try {
            reset();
            setDataSource(lastPath);
        } catch (Exception ignore2) {
        }
    }

    private Map<String, String> makeBasicStateMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("lastPath", lastPath);
        map.put("state", String.valueOf(currentState));
        return map;
    }

    private OnErrorListener errorListener = new OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            AdCommon.debug(LOGTAG, "onErrorListener" + what + ", " + extra);

            // ERROR is recorded before the check below, so even the bypassed pair leaves the
            // player in ERROR with no listener told; returning true keeps the platform from also
            // calling the completion listener.
            currentState = State.ERROR;
            // 특정 케이스에서 fallback 을 회피하기 위해 bypass 해야하는 예외 처리
            if (what == -38 && extra == 0) {
                return true;
            }

            onErrorThings(what, extra);
            return true;
        }
    };

    private OnInfoListener infoListener = new OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // The first rendered frame is reported as onPlaying(true); buffering start and end are
            // only logged.
            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                AdCommon.debug(LOGTAG, "onInfo : MEDIA_INFO_VIDEO_RENDERING_START");

                for (CommonMediaPlayerListener lis : listenerList) {
                    lis.onPlaying(true);// 실제 시작
                }

            } else if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                AdCommon.debug(LOGTAG, "onInfo : MEDIA_INFO_BUFFERING_START");

            } else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                AdCommon.debug(LOGTAG, "onInfo : MEDIA_INFO_BUFFERING_END");

            }
            return false;
        }
    };

    private OnCompletionListener completeListener = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Completion goes through setComplete, which can also be called directly to mark the
            // end.
            setComplete();
        }
    };

    /**
     * JELLY_BEAN_MR1 is API 17, the level at which MEDIA_INFO_VIDEO_RENDERING_START became
     * available.
     */
    public static boolean isSupportedVideoRenderingStart() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
