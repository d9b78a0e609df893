/*
 * Shows an ad as either a still image or a VAST video, with mediaType choosing which loader is
 * allowed to run. The view registers itself as its own click listener and keeps any outside
 * listener apart. Image clicks go to that outside listener, while video clicks briefly show the
 * play button and time text. A Handler hides those controls five seconds later if the video is
 * still playing. onPlayerStateChanged turns each player state code into a set of panel visibility
 * changes.
 */
package com.kakao.adfit.ads.media;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kakao.adfit.ads.AdConfig;
import com.kakao.adfit.ads.AdTracker;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.media.widget.VastVideoView;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class MediaAdView extends VastVideoView implements View.OnClickListener {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    Context context;

    /**
     * Starts as TYPE_IMAGE, so loadVastString refuses until setMediaType(TYPE_VIDEO) has been
     * called.
     */
    int mediaType = TYPE_IMAGE;

    private static final int MSG_HIDE_PLAY_BUTTON = 0;
    private static final int MSG_HIDE_TIME_TEXT = 1;
    /**
     * One delay serves both hide messages: a tap at t=0 hides the controls at t=5000 ms unless
     * another tap reschedules them.
     */
    private static final long HIDE_DELAY_MS = 5000L;

    public MediaAdView(@NonNull Context context) {
        this(context, null);
    }

    public MediaAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Must call super, because this class's setOnClickListener override only stores the
        // listener. Without it, onClick would never run.
        super.setOnClickListener(this);
    }

    /**
     * Recursively clears focusability on v and every descendant. The JELLY_BEAN check guards
     * setImportantForAccessibility, which older API levels lack.
     */
    static private void disableAccessibilityFocus(ViewGroup v) {
        if (v == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        v.setFocusable(false);

        int count = v.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                disableAccessibilityFocus((ViewGroup) child);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                child.setFocusable(false);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only video is paused on detach; an image ad needs no action.
        if (mediaType == TYPE_VIDEO) {
            pause();
        }
    }

    /**
     * Any other value, such as TYPE_NONE, leaves the current type unchanged, yet the log still
     * prints the rejected value.
     */
    public void setMediaType(int mediaType) {
        switch (mediaType) {
            case TYPE_IMAGE:
            case TYPE_VIDEO:
                this.mediaType = mediaType;
                break;
        }
        AdConfig.log("MediaAdView", "setMediaType - " + mediaType);
    }

    public int getMediaType() {
        return mediaType;
    }

    public void loadImageResource(String imageUrl) {
        if (mediaType != TYPE_IMAGE) {
            AdConfig.error("Invalid Type");
            return;
        }
        // The reload icon is the placeholder. errorResId is 0, so a failed load leaves the view as
        // it was.
        AdTracker.getInstance(getContext()).getImageLoader().get(imageUrl, createImageCallback(getMainImageView(), R.drawable.adfit_inapp_error_icon_reload, 0));
    }

    private ImageLoader.ImageListener createImageCallback(final ImageView view, final int placeholderResId, final int errorResId) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                // Volley's ImageLoader can call onResponse first with a null bitmap while the
                // image loads; the placeholder covers that interval.
                if(response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                } else if (placeholderResId != 0) {
                    view.setImageResource(placeholderResId);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (errorResId != 0) {
                    view.setImageResource(errorResId);
                }
            }
        };
    }

    @Override
    public void prepareAsync() {
        // The loading indicator stays up until the next onPlayerStateChanged call clears it.
        showLoading(true);
        super.prepareAsync();
    }

    @Override
    public void loadVastString(String xmlString) {
        if (mediaType != TYPE_VIDEO) {
            AdConfig.error("Invalid Type");
            return;
        }
        super.loadVastString(xmlString);
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);
        showLoading(false);
        AdConfig.log("MediaAdView", "onPlayerStateChanged : " + playerState);
        // Codes outside 0–6 fall through and change no panels, apart from hiding the loading
        // indicator.
        switch (playerState) {
            case 0:
                showSeekBar(false);
                showPlayButton(false);
                showSoundButton(false);
                showTimeText(false);
                break;
            case 1:
                showAllPanel();
                break;
            case 2:
                showPlayButton(false);
                // sendStartTracking only shows the time text and schedules hiding it, and only
                // while isPlaying() is true.
                sendStartTracking();
                showSeekBar(true);
                break;
            case 3:
                showPlayButton(true);
                showTimeText(true);
                break;
            case 4:
                showPlayButton(false);
                sendStartTracking();
                break;
            case 5:
                showPlayButton(true);
                showTimeText(true);
                showSeekBar(false);
                break;
            case 6:
                showSeekBar(false);
                showPlayButton(false);
                showSoundButton(false);
                showTimeText(false);
                break;
        }
    }

    private View.OnClickListener clickListener;

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The outside listener is stored rather than registered, so every click passes through
        // onClick first.
        clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        AdConfig.info("onClick : " + v.getId());
        // For images, the outside listener gets the click. For video, it never does; the tap only
        // reveals the controls.
        if (mediaType == TYPE_IMAGE) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            return;
        }

        scheduleHidePlayButton();
        sendStartTracking();
    }

    private void sendStartTracking() {
        if (isPlaying()) {
            showTimeText(true);
            // Removing the pending message before sending means repeated taps restart the 5 s
            // countdown instead of stacking hides.
            handler.removeMessages(MSG_HIDE_TIME_TEXT);
            handler.sendEmptyMessageDelayed(MSG_HIDE_TIME_TEXT, HIDE_DELAY_MS);
        }
    }

    private void scheduleHidePlayButton() {
        if (isPlaying()) {
            showPlayButton(true);
            // Same restart rule as the time text, applied to the play button timer.
            handler.removeMessages(MSG_HIDE_PLAY_BUTTON);
            handler.sendEmptyMessageDelayed(MSG_HIDE_PLAY_BUTTON, HIDE_DELAY_MS);
        }
    }

    /**
     * Created without a Looper argument, so it runs on the Looper of the thread that constructs
     * the view.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_PLAY_BUTTON:
                    // The isPlaying check means a video paused within the delay keeps its play
                    // button visible.
                    if (isPlaying()) {
                        MediaAdView.this.showPlayButton(false);
                    }
                    break;
                case MSG_HIDE_TIME_TEXT:
                    // Likewise keeps the time text visible if playback stopped before the delay
                    // ran out.
                    if (isPlaying()) {
                        showTimeText(false);
                    }
                    break;
            }
        }
    };
}
