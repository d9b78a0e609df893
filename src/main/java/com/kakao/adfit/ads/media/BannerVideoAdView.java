/*
 * Shows a video banner ad. loadAd requests an ad string through the shared Volley queue, hands a
 * non-blank response to the media view as VAST, starts preparing it and then reports to the
 * AdListener. The view is both the media view's center-button listener and its MediaObserver, so
 * taps and player states come back here. Playback starts by itself only on Wi-Fi; on other
 * networks the first tap asks for consent, which is then kept in agreeToPlay. Once playback
 * completes, onResume no longer restarts it.
 */
package com.kakao.adfit.ads.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.kakao.adfit.ads.AbsAdView;
import com.kakao.adfit.ads.AdCommon;
import com.kakao.adfit.ads.AdError;
import com.kakao.adfit.ads.AdHttpContext;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.BuildConfig;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.media.widget.MediaObserver;
import com.kakao.adfit.ads.media.widget.OnCenterButtonClickListener;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.PermissionUtils;
import com.kakao.adfit.common.util.StringUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kakao.adfit.common.volley.toolbox.StringRequest;

public class BannerVideoAdView extends AbsAdView implements OnCenterButtonClickListener, MediaObserver {

    MediaAdView mediaAdView;
    AdListener adListener;

    /**
     * 3G 네트워크에서 재생버튼 클릭 이후 사용자가 동의했는지 여부
     */
    boolean agreeToPlay = false;

    /**
     * Full Play 완료
     */
    boolean playCompleted = false;

    public BannerVideoAdView(@NonNull Context context) {
        this(context, null);
    }

    public BannerVideoAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerVideoAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Registering here routes center-button taps to onCenterButtonClicked and player events to
        // onPlayerStateChanged.
        mediaAdView = new MediaAdView(context);
        mediaAdView.setMediaType(2);
        mediaAdView.setOnCenterButtonClickListener(this);
        mediaAdView.registerMediaObserver(this);
        addView(mediaAdView);
    }

    public void onPause() {
        mediaAdView.pause();
    }

    public void onResume() {
        // A finished ad is not replayed on resume, and off Wi-Fi resuming waits for a tap even if
        // consent was given earlier.
        if (playCompleted) return;
        if (DeviceUtils.isWifiConnected(getContext())) {
            mediaAdView.playOrResume();
        }
    }

    public void onDestroy() {
        mediaAdView.release();
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    @Override
    public void loadAd() {
        requestAd();
    }

    Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // A blank body is dropped without calling either adListener method.
            if (StringUtils.isBlank(response)) {
                return;
            }
            mediaAdView.loadVastString(response);
            // Preparation is started only when getPlayerState() reports 0; onAdLoaded is called
            // either way once the VAST string is loaded.
            if (mediaAdView.getPlayerState() == 0) {
                mediaAdView.prepareAsync();
            }
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (adListener != null) {
                // Every Volley failure, whatever its cause, is reported with the same HTTP_FAILED
                // code.
                adListener.onAdFailed(AdError.HTTP_FAILED.getErrorCode());
            }
        }
    };

    private void requestAd() {
        String requestUrl = AdCommon.getAdUrl();
        // Debug builds let a URL stored as a view tag replace the default ad URL; a blank tag is
        // ignored.
        if (BuildConfig.DEBUG) {
            String tmpRequestUrl = (String) getTag(R.id.adfit_dev_arg1);
            if (StringUtils.isNotBlank(tmpRequestUrl)) {
                requestUrl = tmpRequestUrl;
            }
        }

        if (PermissionUtils.checkMandatoryPermission(getContext())) {
            Request request = new StringRequest(requestUrl, listener, errorListener);
            AdHttpContext.getInstance(getContext()).addToRequestQueue(request);
        } else {
            // Without the mandatory permissions no request is sent and the listener gets no
            // callback; the message is logged and shown in a dialog that has no buttons and is not
            // cancelable.
            String message = "Ensure that you add the INTERNET, ACCESS_NETWORK_STATE in your AndroidManifest.xml";
            AdCommon.error(message);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("AdFit Android SDK")
                    .setMessage(message)
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onCenterButtonClicked() {
        // The checks run in order: a tap while playing always pauses; otherwise Wi-Fi or earlier
        // consent plays at once, and only the remaining case asks the user.
        if (mediaAdView.isPlaying()) {
            mediaAdView.pause();
            return;
        }

        if (DeviceUtils.isWifiConnected(getContext())) {
            mediaAdView.playOrResume();
            return;
        }

        if (agreeToPlay) {
            mediaAdView.playOrResume();
            return;
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
        ab.setNegativeButton(android.R.string.no,
                null).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Consent stays true for the rest of this view's life, so later taps off
                        // Wi-Fi play without asking; the sound is turned on as well. Declining
                        // does nothing.
                        agreeToPlay = true;
                        mediaAdView.playOrResume();
                        mediaAdView.unmute();
                    }
                }).setMessage(R.string.adfit_str_message_for_data_charge_alert).show();
    }

    @Override
    public void onPlayerStateChanged(int state) {
        switch (state) {
            case STATE_PREPARED:
                // Prepared auto-plays only on Wi-Fi. Off Wi-Fi, playback waits for a center-button
                // tap.
                if (DeviceUtils.isWifiConnected(getContext())) {
                    mediaAdView.playOrResume();
                }
                break;
            case STATE_COMPLETED:
                // Only onResume reads this flag, so a center-button tap can still start playback
                // after completion.
                playCompleted = true;
                break;
        }
    }

    @Override
    public void onMuteChanged(boolean mute) {
    }

    @Override
    public void onProgressChanged(int duration, int progress) {
    }
}
