/*
 * Concrete panel that inflates its own layout, binds the five controls by id, and updates them
 * from MediaObserver callbacks. Player state sets the play button icon, mute sets the sound icon,
 * and progress sets the seek bar and the remaining-time text. The getters and setters only read
 * and write the base class fields, so a setter swaps the view that later show and update calls act
 * on.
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

public class CommonPanelView extends AbsPanelView {

    @Override
    public SeekBar getSeekBar() {
        return seekBar;
    }

    @Override
    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public ImageView getPlayImageView() {
        return playImage;
    }

    @Override
    public void setPlayImage(ImageView playImage) {
        this.playImage = playImage;
    }

    @Override
    public ImageView getSoundImageView() {
        return soundImage;
    }

    @Override
    public void setSoundImage(ImageView soundImage) {
        this.soundImage = soundImage;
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

    public CommonPanelView(@NonNull Context context) {
        this(context, null);
    }

    public CommonPanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonPanelView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Context context = getContext();
        // Attached to this view, so the inflated controls become children of the panel.
        LayoutInflater.from(context).inflate(R.layout.adfit_video_panel_view, this, true);
        seekBar = (SeekBar) findViewById(R.id.adfit_video_seekbar);
        // Padding is cleared so the bar reaches the edges of the panel instead of keeping the
        // default inset.
        seekBar.setPadding(0, 0, 0, 0);
        playImage = (ImageView) findViewById(R.id.adfit_video_play_button);
        soundImage = (ImageView) findViewById(R.id.adfit_video_mute_image);
        timeText = (TextView) findViewById(R.id.adfit_video_reamin_time_text);
        loadingView = findViewById(R.id.adfit_video_loading);
    }

    /**
     * Idle, prepared, paused and completed show the play icon, and start and resume the pause
     * icon. Other states change nothing. Completed also shows the full length in the time text.
     */
    @Override
    public void onPlayerStateChanged(int state) {
        // A null play image makes the whole method a no-op, including the time text update on
        // completion.
        if (playImage == null) return;

        switch (state) {
            case STATE_IDLE:
            case STATE_PREPARED:
            case STATE_PAUSE: {
                playImage.setImageResource(R.drawable.adfit_selector_cover_play);
                break;
            }
            case STATE_START:
            case STATE_RESUME: {
                playImage.setImageResource(R.drawable.adfit_selector_cover_pause);
                break;
            }
            case STATE_COMPLETED: {
                playImage.setImageResource(R.drawable.adfit_selector_cover_play);
                timeText.setText("");
                // Example: after onProgressChanged set the max to 30000, completion shows
                // TimeUtil.timeToString(30000); with a max of 0 the text stays empty.
                int duration = seekBar.getMax();
                if (duration > 0)
                {
                    String time = TimeUtil.timeToString(duration);
                    timeText.setText(time);
                }
                break;
            }
            default: break;
        }
    }

    @Override
    public void onMuteChanged(boolean mute) {
        // The sound-off icon is shown while muted and the sound-on icon otherwise.
        if (mute) {
            soundImage.setImageResource(R.drawable.adfit_btn_sound_off);
        } else {
            soundImage.setImageResource(R.drawable.adfit_btn_sound_on);
        }
    }

    @Override
    public void onProgressChanged(int duration, int currentPosition) {
        // Max is set before progress because SeekBar clamps progress to the current max; in the
        // other order a longer duration could cut the position short.
        seekBar.setMax(duration);
        seekBar.setProgress(currentPosition);

        // Example: a duration of 30000 and a position of 12000 show the string for 18000, which
        // counts down as playback advances.
        int remain = duration - currentPosition;
        String time = TimeUtil.timeToString(remain);
        timeText.setText(time);

    }
}
