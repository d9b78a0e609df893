package com.kakao.adfit.ads;

import android.util.Log;

import com.kakao.adfit.common.report.MobileReportLibrary;

/**
 * {@link AdConfig}는 AdFit SDK의 설정 값과 로그 출력을 위한 클래스이다.
 * 
 */
public final class AdConfig {

	/**
	 * The SDK version also serves as the logcat tag for warn, info and error output below.
	 */
	public static final String SDK_VERSION = "3.0.2";
	public static final String SDK_KEY = "e2ae64bb4f212bf";
	private static String serverUrl = "https://display.ad.daum.net/sdk/adam";
	private static boolean testMode = false;
	// 광고기능 활성화 여부
	private static boolean enabled = true;
	// 매체사가 설정하는 client Id
	private static String clientId = null;

	/**
	 * 광고 활성화/비활성화 설정
	 * @param enabled: 광고기능의 활성화 여부
	 */
	public static void setEnabled(boolean enabled) {
		// This is a static field, so the setting applies to every ad in the process, not to a
		// single view.
		AdConfig.enabled = enabled;
	}

	/**
	 * 광고 활성화 여부
	 * @return 광고기능의 활성화 여부
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * 매체사 Id
	 * @param clientId : 매체사 Id
	 */
	public static void setClientId(String clientId) {
		AdConfig.clientId = clientId;
	}

	public static String getClientId() {
		return clientId;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	/**
	 * The class is final, so protected here means only code in this package can change the server
	 * URL or test mode.
	 */
	protected static void setServerUrl(String url) {
		serverUrl = url;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	protected static void setTestMode(boolean testMode) {
		AdConfig.testMode = testMode;
	}

	public static void log(String tag, String message) {
		// An empty tag drops the bracket prefix, so tag "Ad" with message "x" logs "[Ad] x". A
		// null tag throws NullPointerException.
		MobileReportLibrary.getInstance().addLogData((tag.length() > 0 ? "[" + tag + "] " : "") + message);
	}

	public static void logWithCause(String tag, String message, Throwable cause) {
		MobileReportLibrary.getInstance().addLogData((tag.length() > 0 ? "[" + tag + "] " : "") + message + '\n' + cause.toString());
	}

	public static void warn(String message) {
		Log.w(SDK_VERSION, "[WARNING] " + message);
	}

	public static void info(String message) {
		Log.i(SDK_VERSION, "[INFO] " + message);
	}

	public static void error(String message) {
		Log.e(SDK_VERSION, "[ERROR] " + message);
	}

	public static void errorWithCause(String message, Throwable cause) {
		Log.e(SDK_VERSION, "[ERROR] " + message, cause);
	}

}
