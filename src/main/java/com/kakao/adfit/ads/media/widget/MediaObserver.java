/*
 * Player state codes and the callbacks through which a video view reports state, mute and progress
 * changes to an observer.
 */
package com.kakao.adfit.ads.media.widget;

public interface MediaObserver {
	static final int STATE_IDLE = -1;
	static final int STATE_INITIALIZED = 0;
	static final int STATE_PREPARED = 1;
	static final int STATE_START = 2;
	static final int STATE_PAUSE = 3;
	static final int STATE_RESUME = 4;
	static final int STATE_COMPLETED = 5;
	static final int STATE_ERROR = 6;
	static final int STATE_RELEASED = 100;


	void onPlayerStateChanged(int state);
	void onMuteChanged(boolean mute);
	void onProgressChanged(int duration, int progress);
}
