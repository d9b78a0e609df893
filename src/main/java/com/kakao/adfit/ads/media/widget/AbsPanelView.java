/*
 * Base for a control panel laid over a video. It holds optional play, sound, seek, time and
 * loading views, which subclasses fill and expose through the abstract getters and setters. Its
 * show methods switch each view between VISIBLE and GONE, and player events arrive through the
 * MediaObserver callbacks that subclasses implement.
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

public abstract class AbsPanelView extends FrameLayout implements MediaObserver {

    /**
     * These fields are package-private, so subclasses in this package assign them directly, and
     * any of them may stay null.
     */
    ImageView playImage;
    SeekBar seekBar;
    ImageView soundImage;
    TextView timeText;
    View loadingView;

    public abstract SeekBar getSeekBar();

    public abstract void setSeekBar(SeekBar seekBar);

    public abstract ImageView getPlayImageView();

    public abstract void setPlayImage(ImageView playImage);

    public abstract ImageView getSoundImageView();

    public abstract void setSoundImage(ImageView soundImage);

    public abstract TextView getTimeText();

    public abstract void setTimeText(TextView timeText);

    public abstract View getLoadingView();

    public abstract void setLoadingView(View loadingView);

    public AbsPanelView(@NonNull Context context) {
        this(context, null);
    }

    public AbsPanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsPanelView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showSeekBar(boolean show) {
        // A missing view makes each show method a no-op. GONE rather than INVISIBLE takes a hidden
        // control out of layout as well as out of sight.
        if (seekBar == null) return;

        if (show) {
            seekBar.setVisibility(View.VISIBLE);
        } else {
            seekBar.setVisibility(View.GONE);
        }
    }

    public void showSoundButton(boolean show) {
        if (soundImage == null) return;

        if (show) {
            soundImage.setVisibility(View.VISIBLE);
        } else {
            soundImage.setVisibility(View.GONE);
        }
    }

    public void showPlayButton(boolean show) {
        if (playImage == null) return;

        if (show) {
            playImage.setVisibility(View.VISIBLE);
        } else {
            playImage.setVisibility(View.GONE);
        }
    }

    public void showTimeText(boolean show) {
        if (timeText == null) return;

        if (show) {
            timeText.setVisibility(View.VISIBLE);
        } else {
            timeText.setVisibility(View.GONE);
        }
    }

    public void showLoading(boolean show) {
        if (loadingView == null) return;

        if (show) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

}
