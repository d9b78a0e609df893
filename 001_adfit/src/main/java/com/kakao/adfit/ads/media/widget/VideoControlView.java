/*
 * Adds on-screen controls on top of CommonVideoView: a cover image shown when the video is not
 * playing, and a control panel with play and sound buttons. The view registers itself as a
 * MediaObserver of its own base, so each state, progress and mute change updates the panel and
 * shows or hides the cover. setMediaSize gives the player, cover and panel one shared height,
 * taken from the video's aspect ratio and the available width.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VideoControlView extends CommonVideoView implements MediaObserver {

    /**
     * When set, a tap on the center button goes here instead of toggling play and pause.
     */
    OnCenterButtonClickListener centerButtonListener;
    public void setOnCenterButtonClickListener(OnCenterButtonClickListener centerButtonListener) {
        this.centerButtonListener = centerButtonListener;
    }

    ImageView mainImageView; // 재생 중이 아닐 때 영상 위에 보이는 이미지
    BaseControlPanelView controlPanel;

    public VideoControlView(@NonNull Context context) {
        this(context, null);
    }

    public VideoControlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoControlView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        mainImageView = new ImageView(context);
        mainImageView.setBackgroundColor(Color.TRANSPARENT);
        mainImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Added after the player at index 0, so it draws over the video, and the panel added next
        // draws over both.
        addView(mainImageView);

        controlPanel = new ControlPanelView(context);
        ((View) controlPanel.getPlayImageView()).setOnClickListener(centerClickListener);
        ((View) controlPanel.getSoundImageView()).setOnClickListener(soundClickListener);
        addView(controlPanel);

        setMediaSize(16,9);

        // From here on, every dispatch from the base class reaches this view's observer methods.
        registerMediaObserver(this);
    }

    View.OnClickListener centerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (centerButtonListener != null) {
                centerButtonListener.onCenterButtonClicked();
            } else {
                if (isPlaying()) {
                    pause();
                } else {
                    playOrResume();
                }
            }
        }
    };

    View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The player's current mute state decides the toggle direction, and the change goes
            // through onUserMute so subclasses can treat it as a user action.
            if (videoView.isMuted()) {
                onUserMute(false); // simulate user
            } else {
                onUserMute(true); // simulate user
            }
        }
    };

    protected void onUserMute(boolean isMute) {
        if (isMute) {
            mute();
        } else {
            unmute();
        }
    }

    @Override
    public void resetMedia() {
        super.resetMedia();
        // A reset player gets the default 16:9 size back.
        setMediaSize(16,9);
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // The panel always gets the state first. The cover is hidden for START, PAUSE, RESUME and
        // RELEASED and shown for any other state, such as idle, prepared, completed or error.
        controlPanel.onPlayerStateChanged(playerState);

        switch (playerState) {
            case STATE_START: // playing
            case STATE_PAUSE: // paused
            case STATE_RESUME: // resumed
            case STATE_RELEASED: // released
                mainImageView.setVisibility(GONE);
                break;
            default:
                mainImageView.setVisibility(VISIBLE);
                break;
        }
    }

    @Override
    public void onMuteChanged(boolean isMute) {
        controlPanel.onMuteChanged(isMute);
    }

    @Override
    public void onProgressChanged(int duration, int current) {
        controlPanel.onProgressChanged(duration, current);
    }

    public ImageView getMainImageView() {
        return mainImageView;
    }

    /**
     * The height is video height over width times the shorter screen side, reduced to the view's
     * width when that is narrower; integer division truncates. For example, a 1080x1920 screen
     * with 1280x720 video gives 1080*720/1280 = 607, and a view 720 wide gives 405.
     */
    public void setMediaSize(int width, int height) {
        if (width <= 0 || height <= 0) return;

        // 화면의 가로, 세로 중 짧은 쪽을 영상 너비로 사용
        int videoWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int displayHeight = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        videoWidth = videoWidth > displayHeight ? displayHeight : videoWidth;

        int videoHeight = videoWidth * height / width;

        // 아직 배치 전이면 측정해서 뷰 너비를 구함
        int measuredWidth = getWidth();
        if (measuredWidth <= 0) {
            // If the measured width is still zero, the screen-based height is kept.
            // The view fills its parent's width, so it is measured against that; 0 without a parent.
            int parentWidth = getParent() instanceof View ? ((View) getParent()).getWidth() : 0;
            measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            measuredWidth = this.getMeasuredWidth();
        }

        // 뷰 너비가 더 좁으면 뷰 너비 기준으로 높이 계산
        if (measuredWidth > 0 && videoWidth > measuredWidth) {
            videoHeight = measuredWidth * height / width;
        }

        // The same width-filling parameters are given to the cover, panel and player, so all three
        // keep one height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, videoHeight);
        mainImageView.setLayoutParams(layoutParams);
        controlPanel.setLayoutParams(layoutParams);
        videoView.setLayoutParams(layoutParams);
    }

    public void hideVideo() { this.videoView.setVisibility(View.GONE); }
    public void showVideo() { this.videoView.setVisibility(View.VISIBLE); }

    public void hideAllPanel() {
        // Each element is hidden one by one as well, so showAllPanel must show them again, not
        // only the panel.
        controlPanel.setVisibility(View.GONE);
        showSeekBar(false);
        showPlayButton(false);
        showSoundButton(false);
        showTimeText(false);
    }

    public void showAllPanel() {
        controlPanel.setVisibility(View.VISIBLE);
        showSeekBar(true);
        showPlayButton(true);
        showSoundButton(true);
        showTimeText(true);
    }

    public void showSeekBar(boolean show) { controlPanel.setSeekBarVisible(show); }
    public void showSoundButton(boolean show) { controlPanel.setSoundButtonVisible(show); }
    public void showTimeText(boolean show) { controlPanel.setTimeTextVisible(show); }
    public void showPlayButton(boolean show) { controlPanel.setPlayButtonVisible(show); }
    public void showLoading(boolean show) { controlPanel.setLoadingVisible(show); }
}
