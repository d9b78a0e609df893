package com.kakao.adfit.ads.media;

/**
 * AdFlags의 광고 조건을 설정합니다.
 */

public class AdFlags {
	
	/**
	 * 기본값
	 */
	public static final int FLAG_ENABLED = 1; 
	/**
	 * 네트워크 타입에 상관없이 재생
	 */
	public static final int FLAG_PLAY_ON_ANY_NETWORK = 1 << 1; 
	/**
	 * 와이파이를 사용할 경우에만 재생
	 */
	public static final int FLAG_PLAY_ON_NETWORK = 1 << 2; 
	/**
	 * 재생 완료시 노출 숨김
	 */
	public static final int FLAG_HIDE_ON_COMPLETE = 1 << 3; 
	
	/**
	 * Bit mask; each FLAG_ constant is one bit: 1, 2, 4, 8.
	 */
	int value;
	
	public AdFlags(int value){
		this.value = value;
	}
	
	public void setFlags(int value){
		this.value = value;
	}
	
	public void addFlag(int flag){
		value |= flag;	
	}
	
	public boolean hasFlag(int flag){
		// Every bit of flag must be set, so a combined mask is on only if all its bits are.
		return (value & flag) == flag;
	}
}
