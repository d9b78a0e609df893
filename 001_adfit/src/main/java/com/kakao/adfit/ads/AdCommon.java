package com.kakao.adfit.ads;

import android.util.Log;

import com.kakao.adfit.common.report.MobileReportLibrary;

/**
 * 모바일 광고SDK에서 사용하는 공통 선언들
 * 
 */
final public class AdCommon {

	// Ads
	/** SDK version */
	public static final String SDK_VERSION = BuildConfig.VERSION;
	/** 서비스 고유 Key */
	public static final String SERVICE_KEY = BuildConfig.SERVICE_KEY;

	/**
	 * setAdUrl can replace this value. AdWebView.loadAdHtml takes the text before the first ":" as
	 * the page scheme, so any replacement must keep a "scheme:" prefix.
	 */
	private static String AD_URL = "https://display.ad.daum.net/sdk/adam";

	private static boolean isTest = false;
	private static boolean useAdCache = true;

	/** 광고 Webview 캐쉬사용여부 */
	public static boolean isUseAdCache() {
		return useAdCache;
	}

	/** 광고 Webview 캐쉬사용여부 */
	public static void setUseAdCache(boolean isUse) {
		// This is read only when an AdWebView initializes, so a change applies to views created
		// later. Existing views need AdWebView.setCache.
		useAdCache = isUse;
	}

	/** App ID */
	private static String adAppId = null;

	/** App Id 획득 */
	public static String getAppId() {
		return adAppId;
	}

	/** App Id 설정 */
	public static void setAppId(String appId) {
		adAppId = appId;
	}

	/** Ad. (포함: https://) 경로 */
	public static String getAdUrl() {
		return AD_URL;
	}

	/** (포함: https://) 경로 */
	protected static void setAdUrl(String adUrl) {
		AD_URL = adUrl;
	}

	/** 테스트 모드(개발 테스트용 광고로드) */
	public static boolean isTestMode() {
		return isTest;
	}

	/** 테스트 모드(개발 테스트용 광고로드) */
	protected static void setTestMode(boolean isTest) {
		// With test mode on, request parameters carry test=Y. Emulators send Y regardless of this
		// flag.
		AdCommon.isTest = isTest;
	}

	// Log
	/** Debug Log */
	public static void debug(String tag, String msg) {
		String s = msg;
		// tag must not be null. An empty tag leaves the message without a prefix; tag "AdWebView"
		// with msg "x" gives "[AdWebView] x". Debug output goes only to the report collector,
		// never to Logcat.
		if (tag.length() > 0) {
			s = "[" + tag + "] " + s;
		}

		// Monitoring 로그 수집
		MobileReportLibrary.getInstance().addLogData(s);
	}

	/** Debug Log */
	public static void debug(String tag, String msg, Throwable t) {
		// t must not be null; its toString() is added on a new line after the message.
		String s = msg;
		if (tag.length() > 0) {
			s = "[" + tag + "] " + s;
		}

		// Monitoring 로그 수집
		MobileReportLibrary.getInstance().addLogData(s + "\n" + t.toString());
	}

	/** Warn Log */
	public static void warn(String msg) {
		// Warn, info and error go to Logcat, using the SDK version string as the tag.
		Log.w(SDK_VERSION, "[WARNING] " + msg);
	}

	/** Info log */
	public static void info(String msg) {
		Log.i(SDK_VERSION, "[INFO] " + msg);
	}

	/** Error Log */
	public static void error(String msg) {
		Log.e(SDK_VERSION, "[ERROR] " + msg);
	}

	/** Error Log */
	public static void error(String msg, Throwable tx) {
		Log.e(SDK_VERSION, "[ERROR] " + msg, tx);
	}

}
