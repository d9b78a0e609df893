package com.kakao.adfit.ads.media;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.adfit.ads.AdConfig;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.media.widget.MediaObserver;
import com.kakao.adfit.ads.media.widget.OnCenterButtonClickListener;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.VisibilityUtils;

/**
 * Drives auto-play for a native ad. It polls visibility every 500 ms while relevant, pauses when
 * the ad is less than half visible, and gates playback on the network flags.
 */
public class NativeAdManager implements OnCenterButtonClickListener, MediaObserver {

    private AdFlag flags = new AdFlag(AdFlag.FLAG_NONE);

    /**
     * Once the user accepts the data-charge dialog, chargeAgreed stays true for the life of this
     * manager. pausedByUser keeps polling from resuming a video the user paused.
     */
    private boolean chargeAgreed = false;
    private boolean pausedByUser = false;

    ViewGroup containerView;
    MediaAdView mediaAdView;

    BaseAdManager adManager;

    /**
     * wasVisible remembers the previous poll's result, so auto-play starts only when the view
     * comes into sight. retryCount limits Wi-Fi retry checks.
     */
    boolean wasVisible = false;
    int retryCount = 0;

    private static final int RETRY_DELAY_MS = 500;
    private static final int MSG_PLAY_CHECK = 0;
    private static final int MSG_RETRY_CHECK = 1;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Returns before rescheduling, so once releaseResources clears the container, pending
            // messages do nothing and polling stops.
            if (containerView == null) return;
            // Dropping queued polls keeps at most one MSG_PLAY_CHECK pending.
            handler.removeMessages(MSG_PLAY_CHECK);

            if (isViewVisible()) {
                // Polling resumes a paused video only if the user has not paused it and the network
                // allows it. Playback is muted whenever FLAG_AUTOPLAY or FLAG_WIFI_AUTOPLAY is set.
                if (!pausedByUser && adManager.getPlayerState() == STATE_PAUSE
                        && canPlayWithNetwork()) {
                    adManager.playOrResume();
                    if (isFlagOn(AdFlag.FLAG_WIFI_AUTOPLAY) || isFlagOn(AdFlag.FLAG_AUTOPLAY)) {
                        adManager.mute();
                    }
                }

                // startAutoPlay clears pausedByUser. Scrolling away and back therefore resumes
                // even a video the user paused.
                if (!wasVisible) {
                    startAutoPlay();
                }

                wasVisible = true;
            } else {
                if (adManager.isPlaying()) {
                    adManager.pause();
                }
                wasVisible = false;
            }

            // Polling continues every 500 ms while shouldPollState holds, and each such poll
            // resets retryCount. Otherwise a retry check that still finds no Wi-Fi is retried up
            // to 3 times, 1000 ms apart, then the count resets.
            if (shouldPollState()) {
                handler.sendEmptyMessageDelayed(MSG_PLAY_CHECK, 500);
                retryCount = 0;
            } else if (msg.what == MSG_RETRY_CHECK && !DeviceUtils.isWifiConnected(adManager.getContext())) {
                if (retryCount < 3) {
                    handler.sendEmptyMessageDelayed(MSG_RETRY_CHECK, RETRY_DELAY_MS * 2);
                    retryCount++;
                } else {
                    retryCount = 0;
                }
            }
        }
    };

    /**
     * Keep polling while playing, or while paused or completed when the network allows playback.
     */
    private boolean shouldPollState() {
        if (adManager.isPlaying()) {
            return true;
        }
        if (canPlayWithNetwork()) {
            switch (adManager.getPlayerState()) {
                case STATE_PAUSE:
                case STATE_COMPLETED:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private void startAutoPlay() {
        if (canPlayWithNetwork()) {
            adManager.playOrResume();
            if (isFlagOn(AdFlag.FLAG_WIFI_AUTOPLAY) || isFlagOn(AdFlag.FLAG_AUTOPLAY)) {
                adManager.mute();
            }
            pausedByUser = false;
        }
    }

    public NativeAdManager(Context context) {
        adManager = new BaseAdManager(context);
        // The receiver is registered here and unregistered only in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(networkReceiver, filter);
    }

    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null) {
                AdConfig.error("Context null");
                return;
            }
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                // Wi-Fi coming up schedules a check 500 ms later, so Wi-Fi-only auto-play can
                // start.
                handler.sendEmptyMessageDelayed(MSG_RETRY_CHECK, RETRY_DELAY_MS);
            }
        }
    };

    public NativeAdManager(ViewGroup containerView) {
        this(containerView.getContext());
        setContainerView(containerView);
    }

    public void setFlag(int flag) {
        flags.setFlag(flag);
    }

    public void addFlag(int flag) {
        flags.addFlag(flag);
    }

    public boolean isFlagOn(int flag) {
        return flags.isFlagOn(flag);
    }

    /**
     * This method should be called by
     * implementer inside {@link android.app.Activity#onResume()}
     * method.
     */
    public void onResume() {
        // A delay of 0 posts the check to the handler instead of running it inline.
        handler.sendEmptyMessageDelayed(MSG_PLAY_CHECK, 0);
    }

    /**
     * This method should be called by implementer
     * inside {@link android.app.Activity#onPause()} method.
     */
    public void onPause() {
        handler.removeMessages(MSG_PLAY_CHECK);
        // wasVisible is reset so that the first visible poll after onResume calls startAutoPlay.
        adManager.pause();
        wasVisible = false;
    }


    public void onDestroy() {
        // onDestroy must be called only once, because a second unregisterReceiver call for the
        // same receiver throws IllegalArgumentException.
        adManager.getContext().unregisterReceiver(networkReceiver);
        handler.removeMessages(MSG_PLAY_CHECK);
        handler.removeMessages(MSG_RETRY_CHECK);
        releaseResources();
    }

    private void releaseResources() {
        if (containerView != null) {
            containerView = null;
        }
        if (mediaAdView != null) {
            mediaAdView.unregisterMediaObserver(this);
            mediaAdView = null;
        }
        adManager.unbind();
    }

    private boolean isViewVisible() {
        // Both ratios must be at least 0.5. For example, 0.6 wide by 0.4 tall counts as not
        // visible.
        double xVisibility = VisibilityUtils.getVisibleWidthRatio(containerView);
        double yVisibility = VisibilityUtils.getVisibleHeightRatio(containerView);
        if (xVisibility < 0.5 || yVisibility < 0.5) {
            return false;
        }
        return true;
    }

    // FLAG_WIFI_AUTOPLAY: auto play only on Wi-Fi, FLAG_AUTOPLAY: auto play on any network
    private boolean canPlayWithNetwork() {
        // With no container, auto-play is never allowed. FLAG_WIFI_AUTOPLAY without Wi-Fi still
        // passes if FLAG_AUTOPLAY is also set.
        if (containerView != null) {
            if (isFlagOn(AdFlag.FLAG_WIFI_AUTOPLAY) && DeviceUtils.isWifiConnected(containerView.getContext())) {
                return true;
            } else if (isFlagOn(AdFlag.FLAG_AUTOPLAY)) {
                return true;
            }
        }
        return false;
    }



    public void setContainerView(ViewGroup containerView) {
        // The controller receives the container even when it is null. Only this manager's own
        // reference skips the null.
        adManager.setContainerView(containerView);
        if (containerView == null) {
            AdConfig.error("containerView is null return;");
            return;
        }
        this.containerView = containerView;
        // The adfit_media view must be a MediaAdView, or the cast throws. If it is absent,
        // setMediaAdView ignores the null.
        setMediaAdView((MediaAdView) this.containerView.findViewById(R.id.adfit_media));
    }

    public void setMediaAdView(MediaAdView mediaAdView) {
        if (mediaAdView != null) {
            adManager.setMediaAdView(mediaAdView);
            this.mediaAdView = mediaAdView;
            this.mediaAdView.enableAudioFocusPolicy(true);
            this.mediaAdView.setOnCenterButtonClickListener(this);
            this.mediaAdView.registerMediaObserver(this);
        }
    }

    public void setAdInfoIconView(ImageView adInfoIconView) {
        adManager.setAdInfoIconView(adInfoIconView);
    }

    public void setProfileIconView(ImageView profileIconView) {
        adManager.setProfileIconView(profileIconView);
    }

    public void setProfileNameView(TextView profileNameView) {
        adManager.setProfileNameView(profileNameView);
    }

    public void setTitleView(TextView titleView) {
        adManager.setTitleView(titleView);
    }

    public void setBodyView(TextView bodyView) {
        adManager.setBodyView(bodyView);
    }

    public void setCallToAction(Button callToAction) {
        adManager.setCallToAction(callToAction);
    }

    public void inflateDefaultLayout() {
        adManager.inflateDefaultLayout();
        // containerView must already be set, or this throws NullPointerException.
        setMediaAdView((MediaAdView) containerView.findViewById(R.id.adfit_media));
    }

    public void setOnPrivateAdEventListener(OnPrivateAdEventListener onPrivateAdEventListener) {
        adManager.setOnPrivateAdEventListener(onPrivateAdEventListener);
    }

    /**
     * {@link AdListener} 를 주입합니다.
     *
     * @param listener {@link AdListener}
     */
    public void setAdListener(AdListener listener) {
        adManager.setAdListener(listener);
    }

    /**
     * 매체사에서 부여받은 매체 고유 ID를 설정합니다. 반드시 입력이 필요합니다.
     * @param clientId : 매체사 고유 아이디
     */
    public void setClientId(String clientId) {
        adManager.setClientId(clientId);
    }

    /**
     * 테스트용 광고를 요청합니다.
     * @param testMode: 테스트용 광고요청이면 true, 실서비스 광고요청이면 false
     */
    public void setTestMode(boolean testMode) {
        adManager.setTestMode(testMode);
    }

    /**
     * 광고를 로드합니다.
     * 반드시 clientId와 {@link AdListener}를 설정한 후에 사용해야 합니다.
     */
    public void loadAd() {
        adManager.loadAd();
    }

    @Override
    public void onPlayerStateChanged(int state) {
        switch (state) {
            case STATE_PREPARED:
                // When auto-play is allowed, playback starts from the beginning. Otherwise the
                // player is only unmuted and not started.
                if (canPlayWithNetwork()) {
                    adManager.playOrResume(true);
                    if (isFlagOn(AdFlag.FLAG_WIFI_AUTOPLAY) || isFlagOn(AdFlag.FLAG_AUTOPLAY)) {
                        adManager.mute();
                    } else {
                        adManager.unmute();
                    }
                } else {
                    adManager.unmute();
                }
                break;
            case STATE_START:
            case STATE_RESUME:
                // Start and resume begin polling at once.
                handler.sendEmptyMessage(MSG_PLAY_CHECK);
                break;
            case STATE_COMPLETED:
                // FLAG_HIDE_WHEN_COMPLETED: hide the container and release once playback completes
                if (isFlagOn(AdFlag.FLAG_HIDE_WHEN_COMPLETED)) {
                    // Pending polls are removed first so that no check runs after the release.
                    handler.removeMessages(MSG_PLAY_CHECK);
                    if (containerView != null) {
                        containerView.setVisibility(View.GONE);
                    }
                    releaseResources();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMuteChanged(boolean isMute) {

    }

    @Override
    public void onProgressChanged(int duration, int progress) {

    }

    @Override
    public void onCenterButtonClicked() {
        // A tap while playing pauses and sets pausedByUser so polling will not resume it. A
        // stopped video plays without asking when paused or completed, when auto-play is allowed,
        // after earlier consent, or on Wi-Fi. Only the remaining case shows the data-charge dialog.
        if (adManager.isPlaying()) {
            pausedByUser = true;
            adManager.pause();
        } else {
            int state = adManager.getPlayerState();
            if (state == STATE_PAUSE
                    || state == STATE_COMPLETED) {
                pausedByUser = false;
                adManager.playOrResume();
            } else if (canPlayWithNetwork()) {
                pausedByUser = false;
                adManager.playOrResume();
            } else if (chargeAgreed) {
                pausedByUser = false;
                adManager.playOrResume();
            } else if (containerView != null
                    && DeviceUtils.isWifiConnected(containerView.getContext())) {
                adManager.playOrResume();
            } else {
                new AlertDialog.Builder(mediaAdView.getContext())
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting records consent for later taps. The negative button
                                // does nothing.
                                chargeAgreed = true;
                                pausedByUser = false;
                                adManager.playOrResume();
                            }
                        })
                        .setMessage(R.string.adfit_str_message_for_data_charge_alert)
                        .show();
            }
        }
    }

    /**
     * Sets a key-value associated with this view. Similar to {@link View#setTag(int, Object)}.
     *
     * @param key   The key identifying the tag
     * @param value An object to set on the view
     */
    public void setTag(int key, Object value) {
        adManager.setTag(key, value);
    }

    /**
     * Returns the value associated with the specified key.
     * Similar to {@link View#getTag(int)}. If no value is associated with the specified key, null is returned.
     *
     * @param key The key identifying the tag
     * @return An Object value or null
     */
    public Object getTag(int key) {
        return adManager.getTag(key);
    }

}
