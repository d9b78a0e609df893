/*
 * Wraps a CommonMediaView in a FrameLayout, turns its player callbacks into integer MediaObserver
 * states for every registered observer, and reports playback progress on a 100 ms Handler loop.
 * playerState holds the last state sent and is shared by the notification paths, so onPlaying and
 * playOrResume can avoid sending a resume twice. Calls must come in order: setDataSource moves the
 * player to INITIALIZED, prepareAsync acts only from there, onPrepared reports STATE_PREPARED and
 * one progress tick, and playOrResume starts playback and restarts the loop. resetMedia swaps in a
 * fresh inner view but keeps the observers and the audio focus setting.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.kakao.adfit.ads.AdCommon;
import com.kakao.adfit.ads.BuildConfig;

import java.util.ArrayList;

public class CommonVideoView extends FrameLayout implements CommonMediaPlayer.CommonMediaPlayerListener, MediaPlayer.OnPreparedListener {
    private static final String LOGTAG = CommonVideoView.class.getSimpleName();
    CommonMediaView commonMediaView;
    private boolean enableAudioFocus = false;
    private static final long CHECK_INTERVAL = 100;
    /**
     * Built with no Looper argument, so messages run on the thread that created the view. Each
     * tick reports duration and position to all observers and reschedules itself only while
     * playing, so the loop ends on its own once playback stops. Message what is always 0, which
     * pause and onPlayFinished remove.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (commonMediaView != null) {
                int current = commonMediaView.getCurrentPosition();
                int duration = commonMediaView.getDuration();
                for (MediaObserver observer : mediaObservables) {
                    observer.onProgressChanged(duration, current);
                }

                if (commonMediaView.isPlaying()) {
                    sendEmptyMessageDelayed(0, CHECK_INTERVAL);
                }
            }
        }
    };
    ArrayList<MediaObserver> mediaObservables = new ArrayList<MediaObserver>();

    public void registerMediaObserver(MediaObserver observable) {
        // Duplicates are found with contains, so an observer equal to one already in the list is
        // not added twice.
        if (mediaObservables.contains(observable)) {
            if (BuildConfig.DEBUG) {
                AdCommon.info("Already added observer");
            }
            return;
        }
        mediaObservables.add(observable);
        if (BuildConfig.DEBUG && observable != null) {
            AdCommon.info("registerMediaObserver : " + observable.getClass().getSimpleName() + "mediaObservables = " + mediaObservables.size());
        }
    }

    public void unregisterMediaObserver(MediaObserver observable) {
        mediaObservables.remove(observable);
        if (BuildConfig.DEBUG && observable != null) {
            AdCommon.info("unregisterMediaObserver " + observable.getClass().getSimpleName() + ": mediaObservables = " + mediaObservables.size());
        }
    }

    public CommonVideoView(@NonNull Context context) {
        this(context, null);
    }

    public CommonVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonVideoView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mediaObservables.clear();
        commonMediaView = new CommonMediaView(context);
        commonMediaView.setOnPlayListener(this);
        commonMediaView.setOnPreparedListener(this);
        // enableAudioFocus is still false here, so a new view starts with the audio focus policy
        // off until enableAudioFocusPolicy is called.
        commonMediaView.enableAudioFocusPolicy(enableAudioFocus);
        this.addView(commonMediaView, 0);
    }

    public void resetMedia() {
        commonMediaView.release();
        this.removeView(commonMediaView);
        if (BuildConfig.DEBUG) {
            AdCommon.info("remove & new commonMediaView");
        }
        // The replacement gets the same listeners and the remembered audio focus flag, and index 0
        // keeps it beneath the other children.
        commonMediaView = new CommonMediaView(getContext());
        commonMediaView.setOnPlayListener(this);
        commonMediaView.setOnPreparedListener(this);
        commonMediaView.enableAudioFocusPolicy(enableAudioFocus);
        this.addView(commonMediaView, 0);
        // STATE_IDLE is also the initial playerState, so observers see the player back at its
        // starting point.
        onPlayerStateChanged(MediaObserver.STATE_IDLE);
    }

    public void enableAudioFocusPolicy(boolean enable) {
        commonMediaView.enableAudioFocusPolicy(enable);
        // Stored so resetMedia can apply the same policy to the next inner view.
        enableAudioFocus = enable;
    }

    String lastPath = "";

    public void setDataSource(String path) {
        AdCommon.debug(LOGTAG, "setDataSource : " + path);
        // A player that already holds a source is reset first, so observers see STATE_IDLE before
        // STATE_INITIALIZED.
        if (commonMediaView.getState() != CommonMediaPlayer.State.IDLE) {
            commonMediaView.reset();
            onPlayerStateChanged(MediaObserver.STATE_IDLE);
        }
        commonMediaView.setDataSource(path);
        // STATE_INITIALIZED and lastPath are set only if the source left the player INITIALIZED; on
        // failure the previous lastPath stays.
        if (commonMediaView.getState() == CommonMediaPlayer.State.INITIALIZED) {
            onPlayerStateChanged(MediaObserver.STATE_INITIALIZED);
            lastPath = path;
        }
    }

    public void prepareAsync() {
        // Preparing from any other state is skipped, and a successful prepare is reported later
        // through onPrepared.
        if (commonMediaView.getState() == CommonMediaPlayer.State.INITIALIZED) {
            commonMediaView.prepareAsync();
        } else {
            if (BuildConfig.DEBUG) {
                AdCommon.error("Not Initialized!");
            }
        }
    }

    public boolean isPlaying() {
        return commonMediaView.isPlaying();
    }

    public void playOrResume() {
        // Read before start(), which changes the state. A start from PAUSED reports STATE_RESUME,
        // a start from PREPARED, STARTED or PLAYBACK_COMPLETED reports STATE_START, and any other
        // state reports nothing.
        CommonMediaPlayer.State prevState = commonMediaView.getState();
        if (commonMediaView.isReadyForPlay()) {
            commonMediaView.start();
            switch (prevState) {
                case PAUSED:
                    // onPlaying may already have reported STATE_RESUME after a pause, so it is not
                    // sent twice.
                    if (playerState != MediaObserver.STATE_RESUME) {
                        onPlayerStateChanged(MediaObserver.STATE_RESUME);
                    }
                    break;
                case PREPARED:
                case STARTED:
                case PLAYBACK_COMPLETED:
                    onPlayerStateChanged(MediaObserver.STATE_START);
                    break;
            }
        }
        // Scheduled even when playback did not start; that tick reports once and reschedules only
        // if the view is playing.
        handler.sendEmptyMessageDelayed(0, CHECK_INTERVAL);
    }

    public void pause() {
        commonMediaView.pause();
        // Only the polling stops here; STATE_PAUSE reaches observers through the onPaused
        // callback.
        handler.removeMessages(0);
    }

    public void release() {
        // STATE_RELEASED is stored without notifying observers.
        playerState = MediaObserver.STATE_RELEASED;
        commonMediaView.release();
        if (BuildConfig.DEBUG) {
            AdCommon.info("release : mediaObservables = " + mediaObservables.size());
        }
    }

    public boolean isMute() {
        return commonMediaView.isMute();
    }

    public void mute() {
        commonMediaView.mute();
    }

    public void unmute() {
        commonMediaView.unmute();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        onPlayerStateChanged(MediaObserver.STATE_PREPARED);
        // Sent without delay so observers get the duration right after preparing; unless playback
        // has started, the loop stops after this tick.
        handler.sendEmptyMessage(0);
    }

    private int playerState = MediaObserver.STATE_IDLE;

    public int getPlayerState() {
        return playerState;
    }

    private void onPlayerStateChanged(int state) {
        AdCommon.debug("CommonVideoView", "onPlayerStateChanged " + state);
        // Stored before notifying, so an observer that reads getPlayerState inside its callback
        // sees the new state.
        playerState = state;
        // A copy, as an observer may unregister on a state change (hide on complete releases).
        for (MediaObserver observer : new ArrayList<MediaObserver>(mediaObservables)) {
            observer.onPlayerStateChanged(state);
        }
    }

    @Override
    public void onPlayFinished() {
        AdCommon.debug(LOGTAG, "onPlayFinished : ");
        onPlayerStateChanged(MediaObserver.STATE_COMPLETED);
        // Ends the progress loop by dropping any pending tick.
        handler.removeMessages(0);
    }

    @Override
    public void onPaused() {
        AdCommon.debug(LOGTAG, "onPaused : ");
        onPlayerStateChanged(MediaObserver.STATE_PAUSE);
    }

    @Override
    public void onPlaying(boolean renderingStart) {
        AdCommon.debug(LOGTAG, "onPlaying : " + renderingStart);
        // This only acts after a pause; calls with renderingStart true are ignored.
        if (playerState == MediaObserver.STATE_PAUSE) {
            if (!renderingStart) {
                onPlayerStateChanged(MediaObserver.STATE_RESUME);
                // Restarts the progress loop that pause stopped.
                handler.sendEmptyMessageDelayed(0, CHECK_INTERVAL);
            }
        }
    }

    @Override
    public void onMute(boolean isMute) {
        // Iterates the live list rather than a copy, so an observer must not register or
        // unregister inside onMuteChanged.
        for (MediaObserver observer : mediaObservables) {
            observer.onMuteChanged(isMute);
        }
    }

    @Override
    public void onError() {
        AdCommon.debug(LOGTAG, "onError : ");
        onPlayerStateChanged(MediaObserver.STATE_ERROR);

    }
}
