/*
 * Hosts one MediaAdView player, fetches a VAST document over HTTP for it, and drives playback from
 * lifecycle calls, center-button clicks and player state reports. loadAd queues a string request.
 * On success the listener loads the VAST text, prepares the player when its state is 0, and
 * notifies adListener; any failure is reported as HTTP_FAILED. Playback starts on its own only on
 * Wi-Fi. On other networks the user must accept a data-charge alert once, which is remembered in
 * agreeToPlay. The host must forward onPause, onResume and onDestroy to this view.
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

/**
 AdFit Android SDK VideoAdView.java

 Usage:
 BannerVideoAdView adView = new BannerVideoAdView(this);
 adView.setId(R.id.adView);
 adView.setClientId("YOUR_CLIENT_ID");
 adView.loadAd();
 */
public class BannerVideoAdView extends AbsAdView implements OnCenterButtonClickListener, MediaObserver {

    /**
     * Created in the constructor and never replaced, so every method here can use it without a
     * null check.
     */
    MediaAdView mediaAdView;
    /**
     * May stay null, so each callback checks it before use.
     */
    AdListener adListener;

    /**
     * Set only by the alert's OK button, and never reset in this class, so the alert is shown at
     * most once per view on non-Wi-Fi networks.
     */
    boolean agreeToPlay = false;
    /**
     * Set when the player reports state 5; after that, onResume no longer restarts playback.
     */
    boolean playCompleted = false;

    public BannerVideoAdView(@NonNull Context context) {
        this(context, null);
    }

    public BannerVideoAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The view registers itself as both the center-button listener and the media observer, so
     * clicks and player state changes come back to onCenterButtonClicked and onPlayerStateChanged.
     */
    public BannerVideoAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
        // This stops a finished ad from replaying each time the host resumes.
        if (playCompleted) {
            return;
        }
        if (DeviceUtils.isWifiConnected(getContext())) {
            mediaAdView.playOrResume();
        }
    }

    public void onDestroy() {
        mediaAdView.release();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        requestAd();
    }

    /**
     * VAST Request
     */
    Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // A blank body returns quietly: the player is not loaded and adListener gets neither
            // onAdLoaded nor onAdFailed.
            if (StringUtils.isBlank(response)) {
                return;
            }
            mediaAdView.loadVastString(response);
            // The player is prepared only from state 0. onAdLoaded below is called either way,
            // once the VAST text has been loaded.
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
                adListener.onAdFailed(AdError.HTTP_FAILED.getErrorCode());
            }
        }
    };

    /**
     * Sends nothing unless the mandatory permission check passes. Otherwise it logs the message
     * and shows a non-cancelable alert, and adListener is not told of any failure.
     */
    private void requestAd() {
        String requestUrl = AdCommon.getAdUrl();
        if (PermissionUtils.checkMandatoryPermission(getContext())) {
            Request stringRequest = new StringRequest(requestUrl, listener, errorListener);
            AdHttpContext.getInstance(getContext()).addToRequestQueue(stringRequest);
        } else {
            String msg = "Ensure that you add the INTERNET, ACCESS_NETWORK_STATE in your AndroidManifest.xml";
            AdCommon.error(msg);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("AdFit Android SDK")
                    .setMessage(msg)
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onCenterButtonClicked() {
        // 광고 재생중인 경우
        if (mediaAdView.isPlaying()) {
            mediaAdView.pause();
            return;
        }

        // wifi인 경우에는 알럿을 표시하지 않고 바로 비디오를 재생합니다
        if (DeviceUtils.isWifiConnected(getContext())) {
            mediaAdView.playOrResume();
            return;
        }

        if (agreeToPlay) {
            mediaAdView.playOrResume();
            return;
        }

        // 3G/LTE 환경에서는 알럿을 표시합니다
        // 사용자가 동영상 재생을 허가하면 agreeToPlay를 true로 설정하여 이후부터는 알럿을 표시하지 않습니다
        AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
        // Choosing No does nothing, so agreeToPlay stays false and the next click shows the alert
        // again.
        ab.setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        agreeToPlay = true;
                        mediaAdView.playOrResume();
                        // Only the OK path of the alert unmutes; the Wi-Fi and already-agreed
                        // paths only call playOrResume.
                        mediaAdView.unmute();
                    }
                })
                .setMessage(R.string.adfit_str_message_for_data_charge_alert)
                .show();
    }

    @Override
    public void onPlayerStateChanged(int state) {
        switch (state) {
            case 1 :
                // Auto-start on state 1 is limited to Wi-Fi. On other networks playback waits for
                // the center button.
                if (DeviceUtils.isWifiConnected(getContext())) {
                    mediaAdView.playOrResume();
                }
                break;

            case 5 :
                playCompleted = true;
                break;

            default:
                break;
        }

    }

    /**
     * Empty: progress and mute reports from the player are ignored here.
     */
    @Override
    public void onProgressChanged(int duration, int progress) {
    }

    @Override
    public void onMuteChanged(boolean mute) {
    }
}
