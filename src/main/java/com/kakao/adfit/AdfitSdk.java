package com.kakao.adfit;

/**
 * AdLog.SDK_VERSION holds the same value, and that is the one ClientParams sends.
 */
public class AdfitSdk {
	/** SDK 버젼 */
	public static final String SDK_VERSION = "3.1.0";
	/** DEBUG 모드 */
	public static final Boolean DEBUG_MODE = false;
}
