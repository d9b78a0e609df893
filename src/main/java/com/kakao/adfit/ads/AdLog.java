/*
 * Static logging helpers and SDK-wide settings. log and logWithException send formatted text to
 * the MobileReportLibrary instance, while logWarning, logInfo and logError write to Android's Log,
 * tagged with the SDK version string. The server URL and debug flag have protected setters, so
 * only this package or subclasses can change them. ClientParams reads isDebug when it sets the
 * test parameter.
 */
package com.kakao.adfit.ads;

import android.util.Log;

import com.kakao.adfit.common.report.MobileReportLibrary;

public final class AdLog {
    public static final String SDK_VERSION = "3.1.0";
	
	public static final String DEFAULT_CLIENT_ID = "YOUR_CLIENT_ID";
	
	private static String serverUrl = "https://display.ad.example/sdk/ad";

	private static boolean debug = false;
	private static boolean loggingEnabled = true;
	private static String customId = null;
	
	public static boolean isLoggingEnabled() {
	    return loggingEnabled;
	}
	
	public static void setLoggingEnabled(boolean enabled) {
	    loggingEnabled = enabled;
	}
	
	/**
	 * @return 지정된 SDK 식별 아이디를 반환합니다.
	 */
	public static String getCustomId() {
	    return customId;
	}
	
	/**
	 * SDK 식별 아이디를 설정합니다.
	 *
	 * @param customId SDK 식별 아이디
	 */
	public static void setCustomId(String customId) {
	    AdLog.customId = customId;
	}

    public static String getServerUrl() {
        return serverUrl;
    }
    
    protected static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static boolean isDebug() {
        return debug;
    }
    
    protected static void setDebug(boolean debug) {
        AdLog.debug = debug;
    }
    
    
	/**
	 * A non-empty tag is added as a prefix, e.g. ("Banner", "x") gives "[Banner] x"; an empty tag
	 * adds nothing, and a null tag throws NullPointerException.
	 */
	public static void log(String tag, String message) {
        MobileReportLibrary.getInstance().addLogData((tag.length() > 0 ? "[" + tag + "] ": "") + message);
	}

	/**
	 * The exception's toString() is added on a new line after the message.
	 */
	public static void logWithException(String tag, String message, Throwable e) {
        MobileReportLibrary.getInstance().addLogData((tag.length() > 0 ? "[" + tag + "] ": "") + message + "\n" + e.toString());
	}

	public static void logWarning(String message) {
		Log.w(SDK_VERSION, "[WARNING] " + message);
	}

	public static void logInfo(String message) {
		Log.i(SDK_VERSION, "[INFO] " + message);
	}

	public static void logError(String message) {
		Log.e(SDK_VERSION, "[ERROR] " + message);
	}

	public static void logError(String message, Throwable tr) {
		Log.e(SDK_VERSION, "[ERROR] " + message, tr);
	}
}
