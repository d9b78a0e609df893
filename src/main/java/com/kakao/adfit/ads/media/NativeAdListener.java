/*
 * State codes reported by the media player, plus the ad callbacks that go with them.
 */
package com.kakao.adfit.ads.media;

import com.kakao.adfit.ads.AdListener;

public interface NativeAdListener extends AdListener {

    /**
     * IDLE (-1) and RELEASED (100) fall outside the 0 to 6 run used for the normal playback
     * states.
     */
    public static final int STATE_IDLE = -1;
	public static final int STATE_INITIALIZED = 0;
	public static final int STATE_PREPARED = 1;
	public static final int STATE_START = 2;
	public static final int STATE_PAUSE = 3;
	public static final int STATE_RESUME = 4;
	public static final int STATE_COMPLETED = 5;
	public static final int STATE_ERROR = 6;
	public static final int STATE_RELEASED = 100;
	
    void onAdReceived();
    
    void onAdStateChanged(int what);
    
    void onMuteChanged(boolean isMute);

}
