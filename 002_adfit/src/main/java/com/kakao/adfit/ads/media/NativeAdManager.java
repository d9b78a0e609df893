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
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.AdLog;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.media.widget.MediaPlayerListener;
import com.kakao.adfit.ads.media.widget.OnCenterButtonClickListener;
import com.kakao.adfit.common.viewable.DeviceState;
import com.kakao.adfit.common.viewable.ViewabilityChecker;

/**
 * AdFit 네이티브 미디어 광고를 관리할 수 있는 클래스입니다.
 * <p>
 * 개체에 ViewGroup을 설정해야 합니다.
 *
 */

public class NativeAdManager implements OnCenterButtonClickListener, MediaPlayerListener {

	/**
	 * Starts with only FLAG_ENABLED, so nothing autoplays until a play flag is added.
	 */
	private AdFlags flags = new AdFlags(AdFlags.FLAG_ENABLED);
	MediaAdView mediaAdView;
	
	/**
	 * Result of the last visibility check; a change from false to true triggers autoplay.
	 */
	boolean visible = false;
	/**
	 * Counts MSG_RETRY reposts while Wi-Fi is not reported; capped at 3.
	 */
	int retryCount = 0;
	private boolean dataChargeAllowed = false;

	/**
	 * Set when the user pauses with the center button; it keeps the visibility check from resuming
	 * playback.
	 */
	private boolean pausedByUser = false;
	
	private static final int MSG_CHECK_VISIBILITY = 0;
	private static final int MSG_RETRY = 1;

	private static final int MESSAGE_DELAY_MS = 500;
	
	/**
	 * Inner handler bound to this manager; onDestroy removes its pending messages.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			// After releaseResources clears the container, late messages do nothing.
			if(containerView == null){
				return;
			}
			
			// Clearing first keeps at most one pending check, since onResume, START and RESUME can
			// each post one.
			handler.removeMessages(MSG_CHECK_VISIBILITY);
			
			//노출 비율을 조사하여 플레이 여부를 결정합니다.
			boolean isVisibleEnough = isVisibleEnough();
			if(isVisibleEnough){
				
				//사용자에 의해 일시정지하지 않고, Pause 상태라면 오토플레이를 시작합니다.
				if(!pausedByUser && controller.getPlayerState() == NativeAdListener.STATE_PAUSE){
					// Only a pause not made by the user resumes here.
					boolean autoPlay = canAutoPlay();
					if(autoPlay){
						controller.play();
						// canAutoPlay is true only when one of these flags is on, so autoplay here
						// always starts muted.
						if(isFlagOn(AdFlags.FLAG_PLAY_ON_NETWORK) || isFlagOn(AdFlags.FLAG_PLAY_ON_ANY_NETWORK)){
							controller.mute();
						}
					}
				}
				
				//새로 노출되었으면 자동 재생을 시도합니다.
				if(!visible){
					// On a fresh appearance, playback is tried whatever the player state.
					startPlaybackIfAllowed();
				}
				
				visible = true;
			}
			//노출되지 않으면 일시정지합니다.
			else{
				// pausedByUser is untouched, so playback resumes once the view is visible again.
				if(controller.isPlaying()){
					controller.pause();
				}
				visible = false;
			}
			
			//재생 중이면 계속 노출 여부를 확인합니다.
			if(isPlaybackActive()){
				// Polls every 500 ms while playing, or while paused or completed with autoplay
				// allowed.
				handler.sendEmptyMessageDelayed(MSG_CHECK_VISIBILITY, MESSAGE_DELAY_MS );
				retryCount = 0;
				return;
			}

			// A Wi-Fi-triggered retry with Wi-Fi not yet reported reposts itself at 1000 ms, up to
			// 3 times: e.g. 500, then 1000 ×3, then give up.
			if (msg.what == MSG_RETRY && !DeviceState.isWifiConnected(controller.getContext())) {
				if(retryCount < 3){
					handler.sendEmptyMessageDelayed(MSG_RETRY,MESSAGE_DELAY_MS * 2);
					retryCount++;
				}else{
					retryCount = 0;
				}
			}
		}
	};

	/**
	 * With autoplay allowed, PAUSE and COMPLETED also count as active, so polling continues after
	 * completion.
	 */
	private boolean isPlaybackActive() {
		if(controller.isPlaying()){
            return true;
        }
        if (canAutoPlay()) {
            int playerState = controller.getPlayerState();
            switch (playerState) {
                case NativeAdListener.STATE_PAUSE:
                case NativeAdListener.STATE_COMPLETED:
                    return true;
            }
        }
		return false;
	}

	/**
	 * pausedByUser is cleared only when autoplay actually starts.
	 */
	private void startPlaybackIfAllowed() {
		boolean autoPlay = canAutoPlay();
		if(autoPlay){
			controller.play();
			if(isFlagOn(AdFlags.FLAG_PLAY_ON_NETWORK) || isFlagOn(AdFlags.FLAG_PLAY_ON_ANY_NETWORK)){
				controller.mute();
			}
			pausedByUser = false;
		}
	}
    
	BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(context == null){
				AdLog.error("Context null");
				return;
			}
			// The Wi-Fi STATE_CHANGE broadcast carries its NetworkInfo under the "networkInfo"
			// extra.
			NetworkInfo info = intent.getParcelableExtra("networkInfo");
			if(info != null){
				boolean connected = info.isConnected();
				int type = info.getType();
				if(type == ConnectivityManager.TYPE_WIFI && connected){
					// The retry message reruns the visibility check and may repost itself while
					// Wi-Fi is not yet reported.
					handler.sendEmptyMessageDelayed(MSG_RETRY,500);
				}
			}
		}
	};
	NativeMediaAdRenderer controller;
	ViewGroup containerView;

	public NativeAdManager(Context context){
		controller = new NativeMediaAdRenderer(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.wifi.STATE_CHANGE");
		// onDestroy unregisters through controller.getContext(), which must be this same context.
		context.registerReceiver(networkReceiver, filter);
	}
	
	public NativeAdManager(ViewGroup containerView){
		// The container must be non-null because its context is read first.
		this(containerView.getContext());
		setContainerView(containerView);
	}
	
	/**
	 * Replaces all bits, FLAG_ENABLED included; addFlag keeps the existing ones.
	 */
	public void setFlag(int flag){
		flags.setFlags(flag);
	}

	public void addFlag(int flag){
		flags.addFlag(flag);
	}
	
	public boolean isFlagOn(int flag){
		return flags.hasFlag(flag);
	}
	
	/**
	 * 노출 여부 확인을 시작합니다.
	 */
	public void onResume(){
        // A zero delay runs the check through the handler rather than inline.
        handler.sendEmptyMessageDelayed(MSG_CHECK_VISIBILITY,0);
	}

	public void onPause() {
        // Does not set pausedByUser, so an activity pause is not treated as a user pause.
        handler.removeMessages(MSG_CHECK_VISIBILITY);
		controller.pause();
		visible = false;
	}

	public void onDestroy() {
        Context context = controller.getContext();
        // Call once: unregistering a receiver that is no longer registered throws.
        context.unregisterReceiver(networkReceiver);
		handler.removeMessages(MSG_CHECK_VISIBILITY);
		handler.removeMessages(MSG_RETRY);
		releaseResources();
	}

	/**
	 * 해제 로직.
	 */
	private void releaseResources() {

		// A null container makes every later handler message return early.
		if (containerView != null) {
			containerView = null;
		}
		if(mediaAdView != null){
			mediaAdView.unregisterMediaObserver(this);
			mediaAdView = null;
		}
		//리소스 해제
		controller.destroy();
	}

	/**
	 * 두 노출 비율이 모두 50% 이상이면 true
	 */
	private boolean isVisibleEnough() {
		// Both ratios must reach 0.5; e.g. 0.6 and 0.4 fails.
		double visibleRatio = ViewabilityChecker.getVisibleRatio(containerView);
		double viewVisibleRatio =  ViewabilityChecker.getViewVisibleRatio(containerView);
		return !(visibleRatio < 0.5 || viewVisibleRatio < 0.5);
	}

	/**
	 * 자동 재생이 가능한 상태인지 체크합니다.
	 */
	private boolean canAutoPlay() {
		
		// Without a container nothing autoplays; PLAY_ON_NETWORK needs Wi-Fi, while
		// PLAY_ON_ANY_NETWORK needs no check.
		if(containerView != null){
			if(isFlagOn(AdFlags.FLAG_PLAY_ON_NETWORK)){
				//WIFI로 접속하고 있지 않으면 자동 재생을 하지 않습니다.
				if (DeviceState.isWifiConnected(containerView.getContext())) {
					//Auto-play on Wi-Fi
					return true;
				}
			}
			
			if(isFlagOn(AdFlags.FLAG_PLAY_ON_ANY_NETWORK)){
				return true;
			}
		}
		
		return false;
	}
	
    /**
     * 미디어 광고를 표시할 뷰 그룹을 설정합니다.
     * {@link MediaAdView}를 지정하지 않은 경우 containerView는 MediaAdView를 포함하고 있어야 합니다.
     *
     * @param containerView 미디어 광고를 나타내는 {@link ViewGroup}
     */
    public void setContainerView(ViewGroup containerView) {
    	// The renderer receives the value, null included, before the null check; this manager
    	// keeps its previous container.
    	controller.setContainerView(containerView);
    	if (containerView == null) {
    		AdLog.error("containerView is null return;");
    		return;
    	}
    	this.containerView = containerView;
		// If adfit_media is absent, null reaches setMediaAdView and is ignored; a non-MediaAdView
		// with that id fails the cast.
		MediaAdView mediaAdView = (MediaAdView) this.containerView.findViewById(R.id.adfit_media);
		setMediaAdView(mediaAdView);
    }
    
    /**
     * {@link MediaAdView}를 지정합니다.
     * @param mediaAdView {@link MediaAdView}를 지정합니다. null 지정하면 무시됩니다.
     */
    public void setMediaAdView(MediaAdView mediaAdView) {
    	// Null is ignored and the previously registered view stays.
    	if(mediaAdView != null){
    		controller.setMediaAdView(mediaAdView);
    		this.mediaAdView = mediaAdView;
    		
    		// Every view this manager adopts gets the audio focus policy switched on.
    		this.mediaAdView.enableAudioFocusPolicy(true);
    		this.mediaAdView.setOnCenterButtonClickListener(this);
            this.mediaAdView.registerMediaObserver(this);
    	}
	}

    /**
     * 광고정보를 표시할 ImageView 지정합니다.
     * @param view 광고정보를 표시할 {@link ImageView}
     */
    public void setAdInfoIconView(ImageView view) {
    	controller.setAdInfoIconView(view);
    }

    /**
     * 프로파일 아이콘을 지정합니다.
     * @param view 프로파일 아이콘을 표시할 {@link ImageView}
     */
    public void setProfileIconView(ImageView view) {
    	controller.setProfileIconView(view);
    }
    
    /**
     * 브랜드명을 지정합니다.
     * @param view 브랜드명을 표시할 {@link TextView}
     */
    public void setProfileNameView(TextView view) {
    	controller.setProfileNameView(view);
    }

    /**
     * 제목을 지정합니다.
     * @param view 타이틀을 표시할 {@link TextView}
     */
    public void setTitleView(TextView view) {
    	controller.setTitleView(view);
    }

    /**
     * 본문을 지정합니다.
     * @param view 본문을 표시할 {@link TextView}
     */
    public void setBodyView(TextView view) {
    	controller.setBodyView(view);
    }

    /**
     * 버튼을 지정합니다.
     * @param button 버튼을 표시할 {@link Button}
     */
    public void setCallToAction(Button button) {
    	controller.setCallToActionButton(button);
    }
    
    /**
     * 동영상 광고를 표시할 기본 Layout을 inflate합니다.
     */
    public void inflateDefaultLayout() {
    	controller.inflateDefaultLayout();
    	// Needs a container set beforehand; the lookup mirrors setContainerView.
    	MediaAdView mediaAdView = (MediaAdView) this.containerView.findViewById(R.id.adfit_media);
		setMediaAdView(mediaAdView);
    }
    
    /**
     * {@link OnPrivateAdEventListener} 설정합니다.
     * @param listener {@link OnPrivateAdEventListener}
     */
    public void setOnPrivateAdEventListener(OnPrivateAdEventListener listener) {
    	controller.setPrivateAdEventListener(listener);
    }
    
    /**
     * 이벤트를 처리할 {@link AdListener} 등록합니다.
     * @param listener 이벤트를 처리할 {@link AdListener}
     */
    public void setAdListener(AdListener listener) {
		controller.setAdListener(listener);
	}
    
    /**
     * 광고에 사용될 clientId 설정합니다.
     * @param clientId 광고를 식별할 clientId
     */
    public void setClientId(String clientId) {
		controller.setClientId(clientId);
	}

    /**
	 * 테스트 모드를 설정합니다.
	 *
	 * @param isTestMode 테스트모드 설정
	 */
    public void setTestMode(boolean isTestMode){
    	controller.setTestMode(isTestMode);
    }

    /**
     * 광고를 로드합니다.
     * <p>{@link AdListener}를 통해 광고의 로드 여부를 알 수 있습니다.
     */
    public void loadAd(){
    	controller.requestAd();
    }

    /**
     * MediaPlayer 상태에 따라 핸들링합니다. 
     */
	@Override
	public void onPlayerStateChanged(int what) {
		switch (what) {
		case NativeAdListener.STATE_PREPARED:
			//재생 준비 완료. 자동 재생이 가능하면 재생합니다.
			if(canAutoPlay()){
				// Reached only with a play flag on, so the mute branch below is the one taken.
				controller.playOrResume(true);
				
				boolean muted = isFlagOn(AdFlags.FLAG_PLAY_ON_NETWORK) || isFlagOn(AdFlags.FLAG_PLAY_ON_ANY_NETWORK);
				if(muted){
					controller.mute();
				}else{
					controller.unmute();
				}
				
			}else {
				// Without autoplay the player waits for the center button, with sound on.
				controller.unmute();
			}
			break;
		case NativeAdListener.STATE_START:
		case NativeAdListener.STATE_RESUME:
			// Playback start kicks off visibility polling.
			handler.sendEmptyMessage(MSG_CHECK_VISIBILITY);
			break;
		case NativeAdListener.STATE_COMPLETED:
			// Hiding also releases the views and renderer, so this manager cannot play this ad
			// again.
			if(isFlagOn(AdFlags.FLAG_HIDE_ON_COMPLETE)){
				handler.removeMessages(MSG_CHECK_VISIBILITY);
				if(containerView != null){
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
	public void onProgressChanged(int progress, int total) {
		//do nothing
	}

	@Override
	public void onCenterButtonClicked() {

        // Order: pause if playing, resume a paused or completed ad, play if flags allow, then
        // consent, then Wi-Fi, else ask.
        if (controller.isPlaying()) {
            pausedByUser = true;
            controller.pause();
            return;
        }

        int playerState = controller.getPlayerState();
        if (playerState == NativeAdListener.STATE_PAUSE ||
                playerState == NativeAdListener.STATE_COMPLETED) {
            pausedByUser = false;
            controller.play();
            return;
        }

        if (canAutoPlay()) {
            pausedByUser = false;
            controller.play();
            return;
        }

        if (dataChargeAllowed) {
            pausedByUser = false;
            controller.play();
            return;
        }

        if (containerView != null && DeviceState.isWifiConnected(containerView.getContext())) {
            //Play on Wi-Fi even though canAutoPlay is false
            controller.play();
            return;
        }

        //데이터 과금의 성격을 가져야 하기때문에 다이얼로그를 처리함.
        new AlertDialog.Builder(mediaAdView.getContext())
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Consent lasts for this manager's lifetime; later taps skip the dialog.
                        dataChargeAllowed = true;
                        pausedByUser = false;
                        controller.play();
                    }
                })
                .setMessage(R.string.adfit_str_message_for_data_charge_alert)
                .show();
	}

	@Override
	public void onMuteChanged(boolean isMute) {
		//do nothing
	}

    /**
     * 임의의 데이터를 태그로 저장합니다.
     * @param key
     * @param value
     */
    public void setTag(int key, Object value) {
        controller.setTag(key, value);
    }

    /**
     * 지정한 키의 태그를 리턴합니다.
     * @param key
     * @return
     */
    public Object getTag(int key) {
        return controller.getTag(key);
    }

}
