/*
 * Holds SDK-wide settings in static fields (ad endpoint, test mode, ad cache flag, app id) and
 * routes log output. In debug builds every method logs to logcat under the SDK version as tag; in
 * release builds debug() goes to MobileReportLibrary instead, while warn, info and error always go
 * to logcat.
 */
package com.kakao.adfit.ads;

import android.util.Log;

import com.kakao.adfit.common.report.MobileReportLibrary;

/**
 * AD Common  + Debug Logger
 * 
 */
public final class AdCommon {

	/** Current SDK version. */
	public static final String SDK_VERSION = "3.0.2";

	/** Service key */
	public static final String SERVICE_KEY = "YOUR_SERVICE_KEY";

	/** Ads URL set */
	private static String AD_URL = "https://display.ad.daum.net/sdk/adam";

	/**
	 * When true, AdParameterBuilder sends test=Y with each ad request.
	 */
	private static boolean isTest = false;
	private static boolean useAdCache = true;
	/**
	 * Read only in debug builds by AdParameterBuilder, where a non-blank value replaces the
	 * package name as appid.
	 */
	private static String adAppId = null;

	/** Use Ad Cache (true, false) */
	public static boolean isUseAdCache() {
		return useAdCache;
	}

	public static void setUseAdCache(final boolean useAdCache) {
		AdCommon.useAdCache = useAdCache;
	}

	public static String getAppId() {
		return adAppId;
	}

	public static void setAppId(String appId) {
		adAppId = appId;
	}

	public static String getAdUrl() {
		return AD_URL;
	}

	protected static void setAdUrl(String url){
		AD_URL = url;
	}
	/** Test mode setting */
	public static boolean isTestMode() {
		return isTest;
	}

	protected static void setTestMode(boolean isTest){
		AdCommon.isTest = isTest;
	}

	/**
	 * A non-empty tag is prefixed as "[tag] ", so tag "Http" and message "sent" give "[Http]
	 * sent", and an empty tag adds nothing. The tag must be non-null because length() is called on
	 * it.
	 */
	public static void debug(final String tag, final String strMessage) {

		if (BuildConfig.DEBUG) {
			Log.d(SDK_VERSION, ((tag.length() > 0) ? "[" + tag + "] " : "") + strMessage);
		} else {
			MobileReportLibrary.getInstance().addLogData(((tag.length() > 0) ? "[" + tag + "] " : "") + strMessage);
		}
	}

	/**
	 * Same prefix; in release builds the throwable is appended after a newline as its toString(),
	 * so no stack trace is kept.
	 */
	public static void debug(final String tag, final String strMessage, Throwable t) {

		if (BuildConfig.DEBUG) {
			Log.e(SDK_VERSION, ((tag.length() > 0) ? "[" + tag + "] " : "") + strMessage, t);
		} else {
			MobileReportLibrary.getInstance().addLogData(((tag.length() > 0) ? "[" + tag + "] " : "") + strMessage + "\n" + t.toString());
		}
	}

	/**
	 * Unlike debug(), these ignore the build type.
	 */
	public static void warn(final String strMessage) {
		Log.w(SDK_VERSION, "[WARNING] " + strMessage);
	}

	public static void info(final String strMessage) {
		Log.i(SDK_VERSION, "[INFO] " + strMessage);
	}

	public static void error(final String strMessage) {
		Log.e(SDK_VERSION, "[ERROR] " + strMessage);
	}

	public static void error(final String strMessage, Throwable t) {
		Log.e(SDK_VERSION, "[ERROR] " + strMessage, t);
	}
}
