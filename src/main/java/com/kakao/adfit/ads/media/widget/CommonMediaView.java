/*
 * Shows video from a CommonMediaPlayer that it creates and owns, drawn into a TextureView that it
 * adds as its first child. When the texture becomes available or changes size, a new Surface wraps
 * it and is handed to the player; when the texture is destroyed, that Surface is released. The
 * video size reported by the player sets the texture's height so the video keeps its aspect ratio
 * at the display width. The prepared callback marks the player PREPARED before any outside
 * listener hears of it, and the other public methods pass straight through to the player.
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
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.kakao.adfit.ads.AdCommon;

public class CommonMediaView extends FrameLayout implements TextureView.SurfaceTextureListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener {

    private static final String LOGTAG = CommonMediaView.class.getSimpleName();

    TextureView mTextureView;
    Surface mSurface;
    CommonMediaPlayer mediaPlayer;

    private void debug(String debug) {
        AdCommon.debug(LOGTAG, debug);
    }

    public CommonMediaView(@NonNull Context context) {
        this(context, null);
    }

    public CommonMediaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonMediaView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        initPlayer();
        initTexture();
    }

    private void initTexture() {
        mTextureView = new TextureView(getContext());
        mTextureView.setSurfaceTextureListener(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        try {
            // Example: a 1080 by 1920 screen, or a 1920 by 1080 one, gives a width of 1080, the
            // shorter side, with full parent height and centred. If the window lookup throws, the
            // MATCH_PARENT params made above are kept.
            int w = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            int h = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
            if (w > h) w = h;
            params = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
        } catch (Exception ignore) {
        }

        // Index 0 places the texture beneath any children added later, such as a panel.
        addView(mTextureView, 0, params);
    }

    private void initPlayer() {
        mediaPlayer = new CommonMediaPlayer(getContext());
        // The view itself is the player's size and prepared listener; setOnPreparedListener below
        // stores an outside listener instead of replacing this one.
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setLooping(false);
    }

    public void enableAudioFocusPolicy(boolean enable) {
        mediaPlayer.setEnableAudioFocus(enable);
    }

    MediaPlayer.OnPreparedListener remoteListener;

    /**
     * Stored rather than passed to the player, so the player's state is already PREPARED when this
     * listener runs from onPrepared.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.remoteListener = listener;
    }

    public void setDataSource(String source) {
        debug("setDataSource = " + source);
        mediaPlayer.setDataSource(source);
    }

    public boolean isReadyForPlay() {
        return mediaPlayer.isReadyForPlay();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void resume() {
        // Same as start, which accepts PAUSED, so a paused video continues where it stopped.
        mediaPlayer.start();
    }

    public void reset() {
        mediaPlayer.reset();
    }

    public void release() {
        // The player is released before the Surface it was drawing into.
        mediaPlayer.release();

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    public boolean isMute() {
        return mediaPlayer.isMute();
    }

    public void mute() {
        mediaPlayer.mute();
    }

    public void unmute() {
        mediaPlayer.unmute();
    }

    public void setOnPlayListener(CommonMediaPlayer.CommonMediaPlayerListener listener) {
        // Adds rather than replaces: each call registers one more listener, and a listener already
        // present is ignored.
        mediaPlayer.addListener(listener);
    }

    public CommonMediaPlayer.State getState() {
        return mediaPlayer.getState();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        debug("onSurfaceTextureAvailable, width = " + width + ", height = " + height);
        attachSurfaceTexture(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        debug("onSurfaceTextureSizeChanged, width = " + width + ", height = " + height);
        attachSurfaceTexture(surfaceTexture);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        debug("onSurfaceTextureDestroyed");
        // true lets the TextureView release the texture once its Surface wrapper is gone.
        releaseSurface();
        return true;
    }

    private void attachSurfaceTexture(SurfaceTexture surfaceTexture) {
        // The previous Surface is released first, so a size change replaces the wrapper instead of
        // leaving the old one open.
        releaseSurface();

        mSurface = new Surface(surfaceTexture);
        mediaPlayer.setSurface(mSurface);
    }

    private void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Below API 17 this only logs while the player is STARTED; on newer releases it does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mediaPlayer != null && mediaPlayer.getState() == CommonMediaPlayer.State.STARTED) {
                AdCommon.debug(LOGTAG, "brand onSurfaceTextureUpdated :" + mediaPlayer.getState());
            }
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // The platform reports 0 when there is no video or its size is not yet known; such reports
        // are ignored and the current height is kept.
        if (width == 0 || height == 0) {
            AdCommon.warn("invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        setVideoSize(width, height);
    }

    public void setVideoSize(int width, int height) {
        // Only the height changes; the width stays as initTexture set it.
        mTextureView.getLayoutParams().height = calcHeightInCurrentScreenKeepRatio(width, height);
        mTextureView.requestLayout();
    }

    private int calcHeightInCurrentScreenKeepRatio(int videoWidth, int videoHeight) {
        if (videoWidth == 0 || videoHeight == 0) return 0;

        int displayWidth = getDisplayWidth();
        // Example: a display width of 1080 and a 1280 by 720 video give 1080 × 720 / 1280 = 607,
        // since integer division drops the .5. A display width of 0 from getDisplayWidth gives a
        // height of 0.
        return displayWidth * videoHeight / videoWidth;
    }

    public int getDisplayWidth() {
        try {
            return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        AdCommon.debug(LOGTAG, "onPrepared :" + this.mediaPlayer.getState());
        // Passing false keeps the player from starting on its own; the outside listener, which
        // receives the platform player, then decides whether to start.
        this.mediaPlayer.onPrepared(false);
        if (remoteListener != null) remoteListener.onPrepared(mediaPlayer);
    }
}
