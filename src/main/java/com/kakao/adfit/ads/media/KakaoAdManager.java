package com.kakao.adfit.ads.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.media.widget.OnCenterButtonClickListener;

/**
 * Thin wrapper that forwards every call to a BaseAdManager. It keeps no state of its own.
 */
public class KakaoAdManager {

    /**
     * The field is package-private, so classes in this package can reach the controller directly.
     */
    BaseAdManager delegate;

    public KakaoAdManager(Context context) {
        delegate = new BaseAdManager(context);
    }

    /**
     * containerView must be non-null. Its context creates the controller before the container is
     * attached to it.
     */
    public KakaoAdManager(ViewGroup containerView) {
        this(containerView.getContext());
        setContainerView(containerView);
    }


    public void setContainerView(ViewGroup containerView) {
        delegate.setContainerView(containerView);
    }

    public void setMediaAdView(MediaAdView mediaAdView) {
        delegate.setMediaAdView(mediaAdView);
    }

    public void setAdInfoIconView(ImageView adInfoIconView) {
        delegate.setAdInfoIconView(adInfoIconView);
    }

    public void setProfileIconView(ImageView profileIconView) {
        delegate.setProfileIconView(profileIconView);
    }

    public void setProfileNameView(TextView profileNameView) {
        delegate.setProfileNameView(profileNameView);
    }

    public void setTitleView(TextView titleView) {
        delegate.setTitleView(titleView);
    }

    public void setBodyView(TextView bodyView) {
        delegate.setBodyView(bodyView);
    }

    public void setCallToAction(Button callToAction) {
        delegate.setCallToAction(callToAction);
    }

    public void setOnPrivateAdEventListener(OnPrivateAdEventListener onPrivateAdEventListener) {
        delegate.setOnPrivateAdEventListener(onPrivateAdEventListener);
    }

    /**
     * {@link AdListener} 를 주입합니다.
     *
     * @param listener {@link AdListener}
     */
    public void setAdListener(AdListener listener) {
        delegate.setAdListener(listener);
    }

    /**
     * 매체사에서 부여받은 매체 고유 ID를 설정합니다. 반드시 입력이 필요합니다.
     * @param clientId : 매체사 고유 아이디
     */
    public void setClientId(String clientId) {
        delegate.setClientId(clientId);
    }

    /**
     * 테스트용 광고를 요청합니다.
     * @param testMode: 테스트용 광고요청이면 true, 실서비스 광고요청이면 false
     */
    public void setTestMode(boolean testMode) {
        delegate.setTestMode(testMode);
    }

    /**
     * 광고를 로드합니다.
     * 반드시 clientId와 {@link AdListener}를 설정한 후에 사용해야 합니다.
     */
    public void loadAd() {
        delegate.loadAd();
    }

    public boolean isPlaying() {
        return  delegate.isPlaying();
    }

    /**
     * The player state values come from the controller. MediaAdView and NativeAdManager switch on
     * states 0 to 6.
     */
    public int getPlayerState() {
        return delegate.getPlayerState();
    }

    public int getAdType() {
        return delegate.getAdType();
    }

    /**
     * The overload without an argument is forwarded separately and does not route through this
     * one.
     */
    public void playOrResume(boolean seekToBegin) {
        delegate.playOrResume(seekToBegin);
    }

    public void playOrResume() {
        delegate.playOrResume();
    }

    public void pause() {
        delegate.pause();
    }

    public void release() {
        delegate.release();
    }

    public void mute() {
        delegate.mute();
    }

    public boolean isMute(){
        return delegate.isMute();
    }

    public void unmute() {
        delegate.unmute();
    }

    /**
     * bind and unbind are passed straight through. Pairing and ordering them is left to the
     * controller.
     */
    public void bind() {
        delegate.bind();
    }

    public void unbind() {
        delegate.unbind();
    }

    public void setOnCenterButtonClickListener(OnCenterButtonClickListener listener) {
        delegate.setOnCenterButtonClickListener(listener);
    }

    public void setFailedImageResource(int resid) {
        delegate.setFailedImageResource(resid);
    }

    public void setFailedImageDrawable(Drawable drawable) {
        delegate.setFailedImageDrawable(drawable);
    }

    public void enableAudioFocusPolicy(boolean enablePolicy) {
        delegate.enableAudioFocusPolicy(enablePolicy);
    }

    /**
     * Sets a key-value associated with this view. Similar to {@link View#setTag(int, Object)}.
     *
     * @param key   The key identifying the tag
     * @param value An object to set on the view
     */
    public void setTag(int key, Object value) {
        // The tag is stored through the controller, not on any of the views passed to this
        // manager.
        delegate.setTag(key, value);
    }

    /**
     * Returns the value associated with the specified key.
     * Similar to {@link View#getTag(int)}. If no value is associated with the specified key, null is returned.
     *
     * @param key The key identifying the tag
     * @return An Object value or null
     */
    public Object getTag(int key) {
        return delegate.getTag(key);
    }
}
