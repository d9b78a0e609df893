/*
 * Hosts a MediaAdView that is always set to video and drives it from a VAST request. loadAd checks
 * the mandatory permissions, then queues a Volley string request. A non-empty response is loaded
 * into the media view, preparation starts if the player is initialized, and the AdListener gets
 * onAdLoaded. Playback starts by itself only on Wi-Fi, both when the player is prepared and in
 * playAd. On other networks the center button asks once for consent to use mobile data and
 * remembers the answer. After playback completes, playAd does nothing.
 */
package com.kakao.adfit.ads.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.kakao.adfit.ads.AdBaseView;
import com.kakao.adfit.ads.AdCommon;
import com.kakao.adfit.ads.AdError;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.AdLoader;
import com.kakao.adfit.ads.AdLog;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.media.widget.MediaObserver;
import com.kakao.adfit.ads.media.widget.OnCenterButtonClickListener;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.PermissionUtils;
import com.kakao.adfit.common.util.StringUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kakao.adfit.common.volley.toolbox.StringRequest;

/**
 * 동영상 광고를 재생하는 뷰입니다. 내부에 {@link MediaAdView}를 포함합니다.
 */
public class VideoAdView extends AdBaseView implements OnCenterButtonClickListener, MediaObserver {

    MediaAdView mediaAdView;
    AdListener adListener;
    boolean dataChargeAllowed = false;
    /**
     * Set to true on STATE_COMPLETED and never reset in this class, so after the first completion
     * every later playAd call returns at once.
     */
    boolean completed = false;

    public VideoAdView(@NonNull Context context) {
        this(context, null);
    }

    public VideoAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The video type is set before any VAST arrives, since loadVastString rejects other types.
     * Registering as the observer sends player state changes to onPlayerStateChanged here.
     */
    public VideoAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mediaAdView = new MediaAdView(context);
        mediaAdView.setMediaType(MediaAdView.TYPE_VIDEO);
        mediaAdView.setOnCenterButtonClickListener(this);
        mediaAdView.registerMediaObserver(this);
        addView(mediaAdView);
    }

    public void pauseAd() {
        mediaAdView.pause();
    }

    /**
     * Unlike the center button, this never asks for consent: off Wi-Fi the call has no effect,
     * even if dataChargeAllowed is already true.
     */
    public void playAd() {
        if(completed){
            return;
        }
        if (DeviceUtils.isWifiConnected(getContext())) {
            mediaAdView.playOrResume();
        }
    }


    public void releaseAd() {
        mediaAdView.release();
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    @Override
    public void loadAd() {
        requestAd();
    }

    Response.Listener<String> vastResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String vastString) {
            // An empty body counts as no ad: the VAST is not loaded and neither onAdLoaded nor
            // onAdFailed is called.
            if (StringUtils.isEmpty(vastString)) return;
            mediaAdView.loadVastString(vastString);
            // Preparation starts only when the player reports STATE_INITIALIZED. onAdLoaded below
            // is sent whatever the state.
            int playerState = mediaAdView.getPlayerState();
            if(playerState == NativeAdListener.STATE_INITIALIZED) {
                //prepare media
                mediaAdView.prepareAsync();
            }
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        }
    };

    Response.ErrorListener vastErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (adListener != null) {
                // Every Volley failure is reported with the single HTTP_FAILED code, whatever
                // caused it.
                adListener.onAdFailed(AdError.HTTP_FAILED.getErrorCode());
            }
        }
    };

    private void requestAd() {
        String vastTag = AdCommon.getAdUrl();
        // Without the permissions, no request is queued; the message is logged and shown in a
        // dialog that cannot be cancelled.
        boolean permissionGranted = PermissionUtils.checkMandatoryPermission(getContext());

        if(permissionGranted) {
            StringRequest vastRequest = new StringRequest(vastTag, vastResponseListener, vastErrorListener);

            AdLoader loader = AdLoader.getInstance(getContext());
            loader.addToRequestQueue(vastRequest);

        }else{
            String message = "Ensure that you add the INTERNET, ACCESS_NETWORK_STATE in your AndroidManifest.xml";
            AdLog.logError(message);
            new AlertDialog
                    .Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("AdFit Android SDK")
                    .setMessage(message)
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onCenterButtonClicked() {
        // The checks run in order: a playing video is paused; on Wi-Fi playback resumes; with
        // earlier consent it resumes on any network; otherwise a dialog asks. Only OK sets the
        // flag, so after "no" the next tap asks again.
        if (mediaAdView.isPlaying()) {
            mediaAdView.pause();
            return;
        }

        if (DeviceUtils.isWifiConnected(getContext())) {
            //Wi-Fi 연결 시 바로 재생
            mediaAdView.playOrResume();
            return;
        }

        if (dataChargeAllowed) {
            mediaAdView.playOrResume();
            return;
        }

        //데이터 과금의 성격을 가져야 하기때문에 다이얼로그를 처리함.
        new AlertDialog.Builder(getContext())
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dataChargeAllowed = true;
                        mediaAdView.playOrResume();
                        // Playback that starts after consent is unmuted right away.
                        mediaAdView.unmute();
                    }

                })
                .setMessage(R.string.adfit_str_message_for_data_charge_alert)
                .show();
    }

    @Override
    public void onPlayerStateChanged(int state) {
        switch (state) {
            case NativeAdListener.STATE_PREPARED:
                // Off Wi-Fi a prepared video waits for the center button instead of starting.
                if(DeviceUtils.isWifiConnected(getContext())){
                    //Wi-Fi 연결 시 자동 재생
                    mediaAdView.playOrResume();
                }
                break;
            case NativeAdListener.STATE_COMPLETED:
                completed = true;
                break;
        }
    }

    @Override
    public void onMuteChanged(boolean isMute) {
        //do nothing
    }

    @Override
    public void onProgressChanged(int duration, int progress) {
        //do nothing
    }

}
