/*
 * Inflates a fixed control layout into this frame and keeps the player's control widgets in step
 * with media events. The constructor chain ends in inflateViews, which fills the seek bar, play
 * icon, sound icon, time text and loading view fields shared with VideoControlsView, so the
 * inherited visibility toggles act on them. State callbacks swap the play and pause icons, mute
 * callbacks swap the sound icon, and progress callbacks move the seek bar and show the time left.
 * The completion case reads back the seek bar max that progress last set and uses it as the
 * duration.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kakao.adfit.ads.R;
import com.kakao.adfit.common.util.TimeUtil;

public class DefaultVideoControlsView extends VideoControlsView {
    public DefaultVideoControlsView(@NonNull Context context) {
        this(context, null);
    }

    public DefaultVideoControlsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All shorter constructors end here, so every instance has its child views inflated and bound
     * before any callback can reach it.
     */
    public DefaultVideoControlsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews();
    }

    @Override
    public SeekBar getSeekBar() {
        return seekBar;
    }

    @Override
    public void setSeekBar(SeekBar seekBar) {
        // The setters only swap the references that the callbacks and the inherited visibility
        // toggles use; they do not add the given view to this layout or remove the old one.
        this.seekBar = seekBar;
    }

    @Override
    public ImageView getPlayImageView() {
        return playImageView;
    }

    @Override
    public void setPlayImage(ImageView playImageView) {
        this.playImageView = playImageView;
    }

    @Override
    public ImageView getSoundImageView() {
        return soundImageView;
    }

    @Override
    public void setSoundImage(ImageView soundImageView) {
        this.soundImageView = soundImageView;
    }

    @Override
    public TextView getTimeText() {
        return timeText;
    }

    @Override
    public void setTimeText(TextView timeText) {
        this.timeText = timeText;
    }

    @Override
    public View getLoadingView() {
        return loadingView;
    }

    @Override
    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    private void inflateViews() {
        // Attaching to this view (third argument true) makes the inflated views children of this
        // frame, so findViewById below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.adfit_video_panel_view, this, true);

        seekBar = (SeekBar) findViewById(R.id.adfit_video_seekbar);
        // Clears any padding the bar's style gives it.
        seekBar.setPadding(0, 0, 0,0);
        playImageView = (ImageView) findViewById(R.id.adfit_video_play_button);
        soundImageView = (ImageView) findViewById(R.id.adfit_video_mute_image);
        timeText = (TextView) findViewById(R.id.adfit_video_reamin_time_text);
        loadingView = findViewById(R.id.adfit_video_loading);
    }

    @Override
    public void onPlayerStateChanged(int state) {
        if (playImageView == null) {
            return;
        }

        // Start and resume show the pause icon, while idle, prepared, paused and completed show the
        // play icon. Any other state leaves the icon unchanged.
        switch (state) {
            case STATE_IDLE:
            case STATE_PREPARED:
            case STATE_PAUSE:
                playImageView.setImageResource(R.drawable.adfit_selector_cover_play);
                break;
            case STATE_START:
            case STATE_RESUME:
                playImageView.setImageResource(R.drawable.adfit_selector_cover_pause);
                break;
            case STATE_COMPLETED:
                playImageView.setImageResource(R.drawable.adfit_selector_cover_play);
                // 다시보기 클리어.
                timeText.setText("");

                // The seek bar max holds the duration last passed to onProgressChanged, so the
                // text goes back to the full length; if the max is zero or less the text stays
                // empty.
                int duration = seekBar.getMax();
                if (duration > 0) {
                    String remainingTime = TimeUtil.timeToString(duration);
                    timeText.setText(remainingTime);
                }
            default:
                break;
        }
    }

    @Override
    public void onMuteChanged(boolean isMute) {
        if (isMute) {
            soundImageView.setImageResource(R.drawable.adfit_btn_sound_off);
        } else {
            soundImageView.setImageResource(R.drawable.adfit_btn_sound_on);
        }
    }

    @Override
    public void onProgressChanged(int videoDuration, int currentPosition) {
        // Max and progress take the raw duration and position, so the bar fills in their ratio,
        // while the text shows their difference; e.g. duration 30000 and position 12000 pass 18000
        // to TimeUtil.timeToString.
        seekBar.setMax(videoDuration);
        seekBar.setProgress(currentPosition);
        String remainingTime = TimeUtil.timeToString(videoDuration- currentPosition);
        timeText.setText(remainingTime);
    }
}
