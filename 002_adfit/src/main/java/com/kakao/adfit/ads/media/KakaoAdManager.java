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
 * AdFit 네이티브 미디어 광고를 관리할 수 있는 클래스입니다.
 */

public class KakaoAdManager {
	
	/**
	 * Every method delegates to this renderer; the manager keeps no state of its own.
	 */
	NativeMediaAdRenderer controller;
	
	/**
	 * Leaves the container unset; setContainerView can supply it later.
	 */
	public KakaoAdManager(Context context){
		controller = new NativeMediaAdRenderer(context);
	}
	
	public KakaoAdManager(ViewGroup containerView){
		// The context comes from the container, so a null container throws here before any
		// renderer exists.
		this(containerView.getContext());
		setContainerView(containerView);
	}
	
	public void setContainerView(ViewGroup containerView){
		controller.setContainerView(containerView);
	}
	
	/**
	 * {@link MediaAdView}를 지정합니다.
	 * @param mediaAdView
	 */
	public void setMediaAdView(MediaAdView mediaAdView){
		controller.setMediaAdView(mediaAdView);
	}
	
	/**
	 * 광고정보를 표시할 ImageView 지정합니다.
	 * @param view
	 */
	public void setAdInfoIconView(ImageView view){
		controller.setAdInfoIconView(view);
	}
	
	/**
	 * 프로파일 아이콘을 지정합니다.
	 * @param view
	 */
	public void setProfileIconView(ImageView view){
		controller.setProfileIconView(view);
	}

	/**
	 * 브랜드명을 지정합니다.
	 * @param view
	 */
	public void setProfileNameView(TextView view){
		controller.setProfileNameView(view);
	}
	
	/**
	 * 제목을 지정합니다.
	 * @param view
	 */
	public void setTitleView(TextView view){
		controller.setTitleView(view);
	}
	
	/**
	 * 본문을 지정합니다.
	 * @param view
	 */
	public void setBodyView(TextView view){
		controller.setBodyView(view);
	}
	
	/**
	 * 버튼을 지정합니다.
	 * @param button
	 */
	public void setCallToAction(Button button){
		controller.setCallToActionButton(button);
	}
	
	/**
	 * {@link OnPrivateAdEventListener} 설정합니다.
	 * @param listener
	 */
	public void setOnPrivateAdEventListener(OnPrivateAdEventListener listener){
		controller.setPrivateAdEventListener(listener);
	}
	
	/**
	 * 이벤트를 처리할 {@link AdListener} 등록합니다.
	 * @param listener
	 */
	public void setAdListener(AdListener listener){
		controller.setAdListener(listener);
	}
	
	/**
	 * 광고에 사용될 clientId 설정합니다.
	 * @param clientId
	 */
	public void setClientId(String clientId){
		controller.setClientId(clientId);
	}
	
	/**
	 * 테스트 모드를 설정합니다.
	 * @param isTestMode
	 */
	public void setTestMode(boolean isTestMode){
		controller.setTestMode(isTestMode);
	}
	
	/**
	 * 광고를 로드합니다.
	 */
	public void loadAd(){
		controller.requestAd();
	}
	
	/**
	 * 동영상이 재생중인지 체크합니다.
	 * @return 
	 */
	public boolean isPlaying() {
		return controller.isPlaying();
	}
	
	/**
	 * @return 플레이어의 상태를 리턴합니다. {@link NativeAdListener} 에 정의되어 있습니다.
	 */
	public int getPlayerState(){
		return controller.getPlayerState();
	}
	
	/**
	 * 광고의 타입을 조회합니다.
	 * 
	 * @return {@link MediaAdView} 에서 정의된 상수를 리턴합니다.
	 */
	public int getAdType(){
		// Reads the renderer's media type; the javadoc ties the value to the MediaAdView TYPE_
		// constants.
		return controller.getMediaType();
	}
	
	/**
	 * 동영상 광고를 재생합니다.
	 * 
	 * @param startMute 광고 시작시 음소거 여부를 결정합니다.
	 */
	public void playOrResume(boolean startMute) {
		controller.playOrResume(startMute);
	}
	
	/**
	 * 동영상 광고를 재생합니다.
	 */
	public void playOrResume() {
		// Unlike the boolean overload, this calls play and passes no mute choice.
		controller.play();
	}
	
	/**
	 * 미디어 플레이어를 일시 중지 시킵니다.
	 */
	public void pause() {
		controller.pause();
	}

	/**
	 * 미디어 플레이어를 정지 시킵니다.
	 */
	public void release() {
		// release maps to the renderer's release, while unbind maps to destroy; the two are
		// separate calls.
		controller.release();
	}
	
	/**
	 * 플레이어를 음소거 시킵니다.
	 */
	public void mute() {
		controller.mute();
	}
	
	/**
	 * @return 음소거 상태를 리턴합니다.
	 */
	public boolean isMute() {
		return controller.isMute();
	}
	
	/**
	 * 플레이어의 볼륨을 원래대로 복원시킵니다.
	 */
	public void unmute() {
		controller.unmute();
	}
	
	/**
	 * 광고 데이터를 바인딩합니다.
	 */
	public void bind() {
		// Maps to refreshAd, not requestAd; loadAd is the call that sends a request.
		controller.refreshAd();
	}
	
	/**
	 * 광고 데이터의 바인딩을 해제합니다.
	 */
	public void unbind() {
		// Destroys the renderer, but this field still holds the same instance afterwards.
		controller.destroy();
	}

	/**
	 * Center Button 클릭 이벤트를 전달받을 listener 등록합니다.
	 * 
	 * @param onCenterButtonClickListener
	 */
	public void setOnCenterButtonClickListener(OnCenterButtonClickListener onCenterButtonClickListener) {
		controller.setOnCenterButtonClickListener(onCenterButtonClickListener);
	}
	
	/**
	 * 이미지 로드 실패 시 로드될 리소스를 지정합니다.
	 * @param errorImageResourceId
	 */
	public void setFailedImageResource(int errorImageResourceId) {
		controller.setErrorResource(errorImageResourceId);
	}
	
	/**
	 * 이미지 로드 실패 시 로드될 Drawable 설정합니다.
	 * @param errorImageDrawable
	 */
	public void setFailedImageDrawable(Drawable errorImageDrawable) {
		controller.setErrorDrawable(errorImageDrawable);
	}
	
	/**
	 * Sets the placeholder shown while an image loads, alongside the failed-image setters above.
	 */
	public void setLoadingImageDrawable(Drawable loadingImageDrawable) {
		controller.setPlaceholderDrawable(loadingImageDrawable);
	}
	
	public void setLoadingImageResource(int loadingImageResourceId) {
		controller.setPlaceholderResource(loadingImageResourceId);
	}

    /**
     * AudioFocus 정책 사용시 {@code true}, 사용하지 않으려면 {@code false}
     * @param enabled AudioFocus 정책 사용 여부
     */
    public void enableAudioFocusPolicy(boolean enabled){
        controller.enableAudioFocusPolicy(enabled);
    }

    /**
     * Tags are kept by the renderer under int keys, not on any view.
     */
    public void setTag(int key, Object value) {
        controller.setTag(key, value);
    }

    public Object getTag(int key) {
        return controller.getTag(key);
    }
}
