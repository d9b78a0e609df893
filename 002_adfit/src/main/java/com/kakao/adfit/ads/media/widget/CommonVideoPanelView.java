/*
 * Builds a video view that places a cover image and a control panel on top of the inherited media
 * view and keeps both in step with playback. init creates the two children, wires the panel's play
 * and sound buttons to click handlers and registers the view as its own MediaObserver. Each state,
 * mute and progress change is then passed to the panel and also decides whether the cover image
 * shows. setMediaSize sizes the image, panel and media view to the video's aspect ratio, bounded
 * by the screen's short side and the parent's width.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kakao.adfit.ads.AdCommon;
import com.kakao.adfit.ads.BuildConfig;

// 영상 로딩 + 패널 조작을 담당

public class CommonVideoPanelView extends CommonVideoView implements MediaObserver {
    /**
     * Created in init; it receives every observer callback and owns the play, sound, seek bar,
     * time and loading controls.
     */
    AbsPanelView commonVideoPanel;

    /**
     * Cover image, added before the panel so the panel draws over it; exposed through
     * getMainImageView for callers to fill.
     */
    ImageView mainImage;
    /**
     * When set, a tap on the play button goes only to this listener and the built-in play/pause
     * toggle is skipped.
     */
    OnCenterButtonClickListener onCenterButtonClickListener;

    public void setOnCenterButtonClickListener(OnCenterButtonClickListener clicked) {
        onCenterButtonClickListener = clicked;
    }

    public CommonVideoPanelView(@NonNull Context context) {
        this(context, null);
    }

    public CommonVideoPanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonVideoPanelView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The click listeners are instance fields, which are initialised after super() returns and
     * before init runs, so they are not null here.
     */
    private void init(Context context) {
        mainImage = new ImageView(context);
        mainImage.setBackgroundColor(0x00000000);
        mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mainImage);
        commonVideoPanel = new CommonPanelView(context);
        View playIamge = commonVideoPanel.getPlayImageView();
        playIamge.setOnClickListener(onPlayClick);
        View mute = commonVideoPanel.getSoundImageView();
        mute.setOnClickListener(onMuteClick);

        addView(commonVideoPanel);
        // The 16:9 default gives the view a height before any real video size is known.
        setMediaSize(16, 9);

        // Registering here lets the panel follow the player from its first state change.
        registerMediaObserver(this);
    }

    View.OnClickListener onPlayClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (onCenterButtonClickListener != null) {
                onCenterButtonClickListener.onCenterButtonClicked();
                return;
            }
            // Without an outside listener the button toggles: pause while playing, otherwise play
            // or resume.
            if (isPlaying()) {
                pause();
            } else {
                playOrResume();
            }
        }
    };

    View.OnClickListener onMuteClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Flips the current mute state through onUserMute, which is protected so a subclass
            // can hook the user's toggle.
            if (commonMediaView.isMute()) {
                onUserMute(false);
            } else {
                onUserMute(true);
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
        // Puts the 16:9 default back after the base reset so the view keeps a height until the
        // next video's size is set.
        setMediaSize(16, 9);
    }

    @Override
    public void onPlayerStateChanged(int state) {
        // The panel always sees the state first. The cover image is hidden for start, pause, resume
        // and release and shown for all others.
        commonVideoPanel.onPlayerStateChanged(state);
        switch (state) {
            case STATE_START:
            case STATE_PAUSE:
            case STATE_RESUME:
            case STATE_RELEASED:
                mainImage.setVisibility(View.GONE);
                break;
            default:
                mainImage.setVisibility(View.VISIBLE);
                break;
        }

        if (BuildConfig.DEBUG) {
            AdCommon.debug(getClass().getSimpleName(), "onPlayerStateChanged : " + state);
        }
    }

    @Override
    public void onMuteChanged(boolean mute) {
        commonVideoPanel.onMuteChanged(mute);
    }

    @Override
    public void onProgressChanged(int duration, int progress) {
        commonVideoPanel.onProgressChanged(duration, progress);
    }

    public ImageView getMainImageView() {
        return mainImage;
    }

    /**
     * Zero or negative sizes leave the layout unchanged. The base width is the screen's shorter
     * side, so the result is the same in portrait and landscape. Example: a 1080x1920 screen and a
     * 16x9 video give 1080 wide and 1080*9/16 = 607 high after integer division; if the parent is
     * only 720 wide, the height becomes 720*9/16 = 405 and the texture view is 720x405.
     */
    public void setMediaSize(int videoWidth, int videoHeight) {
        if (BuildConfig.DEBUG) {
            AdCommon.debug(getClass().getSimpleName(), "setMediaSize : " + videoWidth + ", " + videoHeight);
        }

        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

        int screenWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int screenHeight = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

        int applyWidth = screenWidth > screenHeight ? screenHeight : screenWidth;
        int applyHeight = applyWidth * videoHeight / videoWidth;

        // The view fills its parent's width, so it is measured against that; 0 without a parent.
        int parentWidth = getParent() instanceof View ? ((View) getParent()).getWidth() : 0;
        measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int measuredWidth = getMeasuredWidth();

        // 측정된 너비가 화면 기준 너비보다 작으면 그 너비에 맞춰 높이를 다시 계산
        if (measuredWidth > 0) {
            if (applyWidth > measuredWidth) {
                applyHeight = measuredWidth * videoHeight / videoWidth;
            }
        }

        // The image, panel and media view share one params object: full width and the computed
        // height. The texture view gets the width the height was computed from and is centered,
        // so its width can differ from the others.
        FrameLayout.LayoutParams mainImageParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, applyHeight);
        mainImage.setLayoutParams(mainImageParams);
        commonVideoPanel.setLayoutParams(mainImageParams);

        commonMediaView.setLayoutParams(mainImageParams);
        FrameLayout.LayoutParams mediaViewTextureParam = new FrameLayout.LayoutParams(measuredWidth > 0 && applyWidth > measuredWidth ? measuredWidth : applyWidth, applyHeight);
        mediaViewTextureParam.gravity = Gravity.CENTER;
        commonMediaView.mTextureView.setLayoutParams(mediaViewTextureParam);
    }

    public void hideVideo() {
        commonMediaView.setVisibility(View.GONE);
    }

    public void showVideo() {
        commonMediaView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the panel itself and each control in it; showAllPanel reverses both, while the single
     * show methods change one control without touching the panel's own visibility.
     */
    public void hideAllPanel() {
        commonVideoPanel.setVisibility(View.GONE);
        showSeekBar(false);
        showPlayButton(false);
        showSoundButton(false);
        showTimeText(false);
    }

    public void showAllPanel() {
        commonVideoPanel.setVisibility(View.VISIBLE);
        showSeekBar(true);
        showPlayButton(true);
        showSoundButton(true);
        showTimeText(true);
    }

    /**
     * These setters forward straight to the panel; a control switched on is still not drawn while
     * the panel itself is GONE.
     */
    public void showSeekBar(boolean show) {
        commonVideoPanel.showSeekBar(show);
    }

    public void showSoundButton(boolean show) {
        commonVideoPanel.showSoundButton(show);
    }

    public void showTimeText(boolean show) {
        commonVideoPanel.showTimeText(show);
    }

    public void showPlayButton(boolean show) {
        commonVideoPanel.showPlayButton(show);
    }

    public void showLoading(boolean show) {
        commonVideoPanel.showLoading(show);
    }
}
