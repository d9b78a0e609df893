/*
 * Hosts a VideoMediaPlayer and a TextureView in a black frame and forwards playback calls to the
 * player. The TextureView callbacks wrap each available or resized texture in a Surface and hand
 * it to the player, releasing the previous wrapper first. Video size callbacks resize the texture
 * view to the video's aspect ratio. When the player prepares, this view marks it prepared without
 * starting it and then calls the listener given to setOnPreparedListener, which may start
 * playback.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.kakao.adfit.ads.AdLog;

public class VideoPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener
        , MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {

    private static final String logTag = VideoPlayerView.class.getSimpleName();

    private void log(String message) {
        AdLog.log(logTag, message);
    }

    TextureView textureView;
    VideoMediaPlayer player;
    MediaPlayer.OnPreparedListener preparedListener;
    Surface surface;

    public VideoPlayerView(@NonNull Context context) {
        this(context, null);
    }

    public VideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The player is built before the texture view, so it exists by the time the view's surface
     * callbacks call into it.
     */
    public VideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setBackgroundColor(Color.BLACK);
        initPlayer();
        initTextureView();
    }

    private void initTextureView() {
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        try {
            // The texture view is as wide as the shorter screen side, centered, and fills the
            // height; e.g. a 1920 by 1080 screen gives width 1080. If the window service lookup
            // throws, the match-parent params made above are kept.
            int width = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

            int height = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
            if (width > height) {
                width = height;
            }
            layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
        } catch (Exception e) {

        }
        // Index 0 puts the video beneath any child added later, such as a controls overlay.
        addView(textureView, 0, layoutParams);
    }

    private void initPlayer() {
        player = new VideoMediaPlayer(getContext());
        player.setOnVideoSizeChangedListener(this);
        player.setOnPreparedListener(this);
        player.setLooping(false);
    }

    public void setUseAudioFocus(boolean useAudioFocus) {
        player.setUseAudioFocus(useAudioFocus);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        this.preparedListener = onPreparedListener;
    }

    public void setDataSource(String path) {
        log("setDataSource = " + path);
        player.setDataSource(path);
    }

    public boolean isPlayable() {
        return player.isPlayable();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void prepare() {
        player.prepareAsync();
    }

    public void startPlayback() {
        player.start();
    }

    public void pausePlayback() {
        player.pause();
    }

    /**
     * Resuming is the same start call; the player's state check decides whether it does anything.
     */
    public void resumePlayback() {
        player.start();
    }

    public void resetPlayer() {
        player.reset();
    }

    /**
     * The player is released before the Surface wrapper it draws into.
     */
    public void releasePlayer() {
        player.release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public boolean isMuted() {
        return player.isMuted();
    }

    public void mute() {
        player.mute();
    }

    public void unmute() {
        player.unmute();
    }

    /**
     * Listeners are added, not replaced, so each call registers one more unless it is already
     * there.
     */
    public void setOnPlayListener(VideoMediaPlayer.PlaybackListener playListener) {
        player.addListener(playListener);
    }

    public VideoMediaPlayer.PlayerState getState() {
        return player.getState();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        log("onSurfaceTextureAvailable, width = " + width + ", height = " + height);
        attachSurface(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        log("onSurfaceTextureSizeChanged, width = " + width + ", height = " + height);
        attachSurface(surfaceTexture);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        log("onSurfaceTextureDestroyed");
        // The Surface wrapper is released here; true lets the TextureView release the texture.
        releaseSurface();
        return true;
    }

    private void attachSurface(SurfaceTexture surfaceTexture) {
        // A size change delivers the same texture again, so the old wrapper is released before a
        // new one is made and handed to the player.
        releaseSurface();
        surface = new Surface(surfaceTexture);
        player.setSurface(surface);
    }

    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // This callback only logs, and only below API 17 while the player is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (player != null && player.getState() == VideoMediaPlayer.PlayerState.STARTED) {
                AdLog.log(logTag, "brand onSurfaceTextureUpdated :" + player.getState());
            }
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Sizes with a zero side are logged and ignored, which leaves the current height in place.
        if (width != 0 && height != 0) {
            updateVideoSize(width, height);
            return;
        } else {
            AdLog.logWarning("invalid video width(" + width + ") or height(" + height + ")");
        }
    }

    public void updateVideoSize(int width, int height) {
        // Only the height changes; the width keeps what initTextureView set.
        textureView.getLayoutParams().height = this.computeScaledHeight(width, height);
        textureView.requestLayout();
    }

    private int computeScaledHeight(int width, int height) {
        if (width != 0 && height != 0) {
            // Multiplying before dividing keeps integer precision: a 1280 by 720 video on a
            // 1080-wide display gives 720 * 1080 / 1280 = 607. A zero side returns 0, as does a
            // display width that could not be read.
            return height * this.getDisplayWidth() / width;
        } else {
            return 0;
        }
    }

    public int getDisplayWidth() {
        try {
            return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AdLog.log(logTag, "onPrepared :" + player.getState());
        // The state must be PREPARED before the outside listener runs, so a startPlayback call
        // from it passes the player's state check.
        player.finishPreparing(false);
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }
}
