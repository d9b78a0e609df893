/*
 * Wraps a VideoPlayerView in a FrameLayout and turns its callbacks into integer player states
 * (MediaObserver constants) that go to every registered observer. Control calls such as
 * setDataSource, prepareAsync, playOrResume and pause go to the player. The player's callbacks go
 * through dispatchPlayerState, which stores the latest state in playerState and then notifies the
 * observers. While the video plays, a Handler polls the position every 100 ms and reports it
 * through onProgressChanged. The expected order is setDataSource, then prepareAsync, then
 * playOrResume once onPrepared has arrived.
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

import com.kakao.adfit.ads.AdConfig;

import java.util.ArrayList;

public class CommonVideoView extends FrameLayout implements MediaPlayer.OnPreparedListener, PlaybackCallbacks.Listener {
    private static final String TAG = CommonVideoView.class.getSimpleName();

    VideoPlayerView videoView;

    // 오디오 포커스 기본 설정
    private boolean isAudioFocusEnabled = false;

    /**
     * Duplicates are ignored, so each observer is notified once per event; contains() compares
     * with equals.
     */
    public void registerMediaObserver(MediaObserver observer) {
        if (observers.contains(observer)) return;
        observers.add(observer);
    }

    public void unregisterMediaObserver(MediaObserver observer) {
        observers.remove(observer);
    }

    public CommonVideoView(@NonNull Context context) {
        this(context, null);
    }

    public CommonVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonVideoView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        observers.clear();

        // The player goes in at index 0, so views added later, such as the overlays in subclasses,
        // draw above it.
        videoView = new VideoPlayerView(context);
        videoView.setOnPlayListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setAudioFocusEnabled(isAudioFocusEnabled);
        addView(videoView, 0);
    }

    private static final long PROGRESS_INTERVAL_MS = 100;

    /**
     * Each message (what 0) reports duration and position to all observers, then posts the next
     * one only while the player is playing. Polling therefore stops by itself after a pause or the
     * end of the video.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if(videoView != null) {
                int currentPosition = videoView.getCurrentPosition();
                int duration = videoView.getDuration();

                for (MediaObserver observer:observers) {
                    observer.onProgressChanged(duration, currentPosition);
                }

                // continue progress tracking
                if(videoView.isPlaying()) {
                    sendEmptyMessageDelayed(0, PROGRESS_INTERVAL_MS);
                }
            }
        }
    };
    /**
     * Field initializers run before the constructor body, so this list already exists when the
     * constructor clears it and registers observers.
     */
    ArrayList<MediaObserver> observers = new ArrayList<>();

    public void resetMedia() {
        // The old player is released and replaced by a new one with the same listeners and the
        // stored audio-focus setting. Observers then see STATE_IDLE.
        videoView.release();
        removeView(videoView);

        videoView = new VideoPlayerView(getContext());
        videoView.setOnPlayListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setAudioFocusEnabled(isAudioFocusEnabled);
        addView(videoView, 0);

        dispatchPlayerState(MediaObserver.STATE_IDLE);
    }

    /**
     * 오디오 포커스 정책 사용 여부를 설정한다.
     * 설정값은 resetMedia로 새로 만드는 플레이어에도 적용된다.
     **/
    public void enableAudioFocusPolicy(boolean enableAudioFocusPolicy) {
        videoView.setAudioFocusEnabled(enableAudioFocusPolicy);
        // Stored so that resetMedia can apply the same setting to the player it creates.
        isAudioFocusEnabled = enableAudioFocusPolicy;
    }

    /**
     * Holds the last source the player accepted; stays "" until a source is accepted.
     */
    String dataSource = "";
    public void setDataSource(String dataSource) {
        AdConfig.log(TAG, "setDataSource : " + dataSource);
        // A player that is not IDLE is reset first, so observers see STATE_IDLE before the new
        // source is applied.
        if (videoView.getState() != PlaybackCallbacks.PlaybackState.IDLE) {
            videoView.reset();
            dispatchPlayerState(MediaObserver.STATE_IDLE);
        }
        videoView.setDataSource(dataSource);
        // dataSource is recorded and STATE_INITIALIZED is dispatched only if the player accepted the
        // source.
        if (videoView.getState() == PlaybackCallbacks.PlaybackState.INITIALIZED) {
            dispatchPlayerState(MediaObserver.STATE_INITIALIZED);
            this.dataSource = dataSource;
        }
    }

    public void prepareAsync() {
        // Does nothing unless the player is INITIALIZED; the outcome arrives later through
        // onPrepared.
        if (videoView.getState() == PlaybackCallbacks.PlaybackState.INITIALIZED) {
            videoView.prepare();
        }
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public void playOrResume() {
        // Read before start(), because start changes the state; the earlier value chooses between
        // RESUME and START.
        PlaybackCallbacks.PlaybackState previousState = videoView.getState();
        if(videoView.canPlay()) {
            videoView.start();
            switch (previousState) {
                case PAUSED:
                    // Skipped when STATE_RESUME was already dispatched, for example by onPlaying.
                    if (playerState != MediaObserver.STATE_RESUME)
                        dispatchPlayerState(MediaObserver.STATE_RESUME);
                    break;
                case PREPARED:
                case STARTED:
                case PLAYBACK_COMPLETED:
                    dispatchPlayerState(MediaObserver.STATE_START);
                    break;
                default:
                    break;
            }
        }
        // Posted even when canPlay() is false; that tick reports the position once and stops,
        // because the player is not playing.
        progressHandler.sendEmptyMessageDelayed(0, PROGRESS_INTERVAL_MS);
    }

    public void pause() {
        // Only the polling is stopped here; STATE_PAUSE reaches observers through the player's
        // onPaused callback.
        videoView.pause();
        progressHandler.removeMessages(0);
    }

    public void release() {
        // Set without dispatching, so observers are not notified of STATE_RELEASED here.
        playerState = MediaObserver.STATE_RELEASED;
        videoView.release();
    }

    public boolean isMute() {
        return videoView.isMuted();
    }

    public void mute() {
        videoView.mute();
    }

    public void unmute() {
        videoView.unmute();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The immediate progress tick lets observers get the duration before playback starts.
        dispatchPlayerState(MediaObserver.STATE_PREPARED);
        progressHandler.sendEmptyMessage(0);
    }

    private int playerState = MediaObserver.STATE_IDLE;
    public int getPlayerState() { return playerState; }

    private void dispatchPlayerState(int playerState) {
        AdConfig.log("CommonVideoView", "onPlayerStateChanged " + playerState);
        // The state is stored before observers run, so getPlayerState() inside a callback returns
        // the new value. Repeating the same state notifies everyone again.
        this.playerState = playerState;

        for (MediaObserver observer:observers) {
            observer.onPlayerStateChanged(playerState);
        }
    }

    @Override
    public void onPlayFinished() {
        AdConfig.log(TAG, "onPlayFinished : ");
        dispatchPlayerState(MediaObserver.STATE_COMPLETED);
        progressHandler.removeMessages(0);
    }

    @Override
    public void onPaused() {
        AdConfig.log(TAG, "onPaused : ");
        dispatchPlayerState(MediaObserver.STATE_PAUSE);
    }

    @Override
    public void onPlaying(boolean playing) {
        AdConfig.log(TAG, "onPlaying : " + playing);
        // Becomes RESUME only when the last dispatched state was PAUSE; the playing argument is
        // only logged.
        if (playerState == MediaObserver.STATE_PAUSE)
            dispatchPlayerState(MediaObserver.STATE_RESUME);
        progressHandler.sendEmptyMessageDelayed(0, PROGRESS_INTERVAL_MS);
    }

    @Override
    public void onMute(boolean mute) {
        // Mute changes are forwarded without touching playerState.
        for (MediaObserver observer:observers) {
            observer.onMuteChanged(mute);
        }
    }

    @Override
    public void onError() {
        AdConfig.log(TAG, "onError : ");
        dispatchPlayerState(MediaObserver.STATE_ERROR);
    }
}
