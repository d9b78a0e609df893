/*
 * Video view that lays an image and a control panel over the media view, all three sized to the
 * same height. It registers itself as its own MediaObserver, so state, mute and progress callbacks
 * are forwarded to the panel and toggle the image, and a subclass can extend them. Play and mute
 * clicks on the panel come back here: play toggles playback unless a center-button listener takes
 * over, and mute goes through onUserMute.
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

public class CommonVideoPanelView extends CommonVideoView
		implements MediaObserver
{
	ImageView mainImage;
	AbsPanelView commonVideoPanel;
    OnCenterButtonClickListener onCenterButtonClickListener;

	public void setOnCenterButtonClickListener(OnCenterButtonClickListener clicked) {
         this.onCenterButtonClickListener = clicked;
    }

	public CommonVideoPanelView(@NonNull Context context) {
		this(context, null);
	}

	public CommonVideoPanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 생성자
	 *
	 * @param context 컨텍스트
	 * @param attrs 속성
	 * @param defStyleAttr defStyle
	 */
	public CommonVideoPanelView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * The order matters: the panel must exist before the 16:9 default size applies its layout
	 * params, and registering this view means later player events reach onPlayerStateChanged.
	 */
	private void init(Context context) {
		mainImage = new ImageView(context);
		mainImage.setBackgroundColor(Color.TRANSPARENT);
		mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mainImage);

		commonVideoPanel = new CommonPanelView(context);
		View playIamge = commonVideoPanel.getPlayImageView();
		playIamge.setOnClickListener(onPlayClick);
		View mute = commonVideoPanel.getSoundImageView();
		mute.setOnClickListener(onMuteClick);
		addView(commonVideoPanel);

		setMediaSize(16, 9);
		registerMediaObserver(this);
	}

	OnClickListener onPlayClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
		    // A set listener replaces the play and pause toggle entirely.
		    if(onCenterButtonClickListener != null) {
                onCenterButtonClickListener.onCenterButtonClicked();
                return;
            }
			if (isPlaying()) {
				pause();
			} else {
				playOrResume();
			}
		}
	};

	OnClickListener onMuteClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Goes through onUserMute, not mute() directly, so a subclass override sees
			// user-driven changes.
			if (commonMediaView.isMute()) {
				onUserMute(false);
			} else {
				onUserMute(true);
			}
		}
	};

	/**
	 * Called from the mute button's click listener; overriding methods should call this to keep
	 * the actual mute working.
	 */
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
		// Restores the 16:9 default size after a reset.
		setMediaSize(16, 9);
	}

	@Override
	public void onPlayerStateChanged(int state) {
		commonVideoPanel.onPlayerStateChanged(state);
		// The image is shown by default and hidden only while starting, paused, resumed or
		// released, so it is visible when idle, initialized, prepared, completed or in error.
		mainImage.setVisibility(VISIBLE);
		switch (state) {
			case STATE_START:
			case STATE_PAUSE:
			case STATE_RESUME:
			case STATE_RELEASED:
				mainImage.setVisibility(GONE);
				break;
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
	 * Height comes from the shorter screen side scaled by the media aspect ratio, capped by the
	 * view width when that is narrower. Example on a 1080x1920 screen with 640x360 media:
	 * 1080*360/640 = 607; if the view measures 720, the height becomes 720*360/640 = 405. Integer
	 * division truncates, and zero or negative sizes are ignored, which also avoids dividing by
	 * zero.
	 */
	public void setMediaSize(int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}

		int screenWidth = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		int screenHeight = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

		int applyWidth = screenWidth;
		if (screenWidth > screenHeight) {
			applyWidth = screenHeight;
		}

		int applyHeight = applyWidth * height / width;


		int viewWidth = getWidth();
		if (viewWidth <= 0) {
			// Before layout, getWidth is 0, so a measure pass is forced. If that still yields 0,
			// the height based on the screen is kept.
			// The view fills its parent's width, so it is measured against that; 0 without a parent.
			int parentWidth = getParent() instanceof View ? ((View) getParent()).getWidth() : 0;
			measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			viewWidth = getMeasuredWidth();
		}

		if (viewWidth > 0) {
			if (applyWidth > viewWidth) {
				applyHeight = viewWidth * height / width;
			}
		}

		// One params object with full width and the computed height is applied to the image, panel
		// and media view so they stack exactly.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, applyHeight);
		mainImage.setLayoutParams(params);
		commonVideoPanel.setLayoutParams(params);
		commonMediaView.setLayoutParams(params);
	}

	public void hideVideo() {
		commonMediaView.setVisibility(GONE);
	}

	public void showVideo() {
		commonMediaView.setVisibility(VISIBLE);
	}

	/**
	 * Hides the panel container and also each control inside it.
	 */
	public void hideAllPanel() {
		commonVideoPanel.setVisibility(GONE);
		showSeekBar(false);
		showPlayButton(false);
		showSoundButton(false);
		showTimeText(false);
	}

	public void showAllPanel() {
		commonVideoPanel.setVisibility(VISIBLE);
		showSeekBar(true);
		showPlayButton(true);
		showSoundButton(true);
		showTimeText(true);
	}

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
