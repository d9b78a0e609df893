/*
 * Abstract base for video control overlays: a FrameLayout that receives player events as a
 * MediaObserver and holds the widgets those events update. The five fields are package-visible so
 * a subclass in this package can fill them, and the abstract getter and setter pairs expose them.
 * The visibility methods here act on whatever the fields hold at the time of the call.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class VideoControlsView extends FrameLayout implements MediaObserver {
    /**
     * Each field may be null until a subclass binds it; every visibility method below checks for
     * that and then does nothing.
     */
    SeekBar seekBar;
    ImageView  playImageView;
    ImageView soundImageView;
    TextView timeText;
    View loadingView;

    public abstract SeekBar getSeekBar();
    public abstract void setSeekBar(SeekBar seekBar);
    public abstract ImageView getPlayImageView();
    public abstract void setPlayImage(ImageView playImageView);
    public abstract ImageView getSoundImageView();
    public abstract void setSoundImage(ImageView soundImageView);
    public abstract TextView getTimeText();
    public abstract void setTimeText(TextView timeText);
    public abstract View getLoadingView();
    public abstract void setLoadingView(View loadingView);

    public VideoControlsView(@NonNull Context context) {
        this(context, null);
    }

    public VideoControlsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Nothing is inflated or bound here; that is left to the subclass constructor.
     */
    public VideoControlsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hiding uses GONE rather than INVISIBLE, so a hidden control gives up its space in the
     * layout; the same holds for every toggle below.
     */
    public void setSeekBarVisible(boolean isVisible) {
        if (seekBar == null) {
            return;
        }
        if (isVisible) {
            seekBar.setVisibility(VISIBLE);
        } else {
            seekBar.setVisibility(GONE);
        }
    }

    public void setSoundImageVisible(boolean isVisible) {
        if (soundImageView == null) {
            return;
        }
        if (isVisible) {
            soundImageView.setVisibility(VISIBLE);
        } else {
            soundImageView.setVisibility(GONE);
        }
    }

    public void setPlayImageVisible(boolean visible) {
        if (playImageView == null) {
            return;
        }
        if (visible) {
            playImageView.setVisibility(VISIBLE);
        } else {
            playImageView.setVisibility(GONE);
        }
    }

    public void setTimeTextVisible(boolean isVisible) {
        if (timeText == null) {
            return;
        }
        if (isVisible) {
            timeText.setVisibility(VISIBLE);
        } else {
            timeText.setVisibility(GONE);
        }
    }

    public void setLoadingViewVisible(boolean isVisible) {
        if (loadingView == null) {
            return;
        }
        if (isVisible) {
            loadingView.setVisibility(VISIBLE);
        } else {
            loadingView.setVisibility(GONE);
        }
    }
}
