/*
 * Reads device state from Android system services and build constants; each method works on its
 * own, with no shared state. Every service lookup tolerates a missing service and falls back to a
 * fixed answer, so callers get a value rather than an exception. The two network queries share one
 * helper, which reduces the active network to null unless it is connected.
 */
package com.kakao.adfit.common.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

/**
 * State of the device: screen, lock, network and the web user agent.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // With no power service the answer is true, so the screen is taken as on.
        return powerManager == null || powerManager.isInteractive();
    }

    public static boolean isLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // With no keyguard service the answer is false, so the device is taken as unlocked.
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that is present but not connected is dropped here, so callers see it as no
        // network at all.
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * "wifi", "mobile" or "none".
     */
    public static String getNetworkMode(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return "none";
        }
        // Any connected type other than mobile, ethernet included, reports "wifi"; isWifiConnected
        // checks for the wifi type itself.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "wifi";
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getNetworkOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager != null ? manager.getNetworkOperatorName() : null;
        // Returns empty rather than null when there is no telephony service or no operator name.
        return operator != null ? operator : "";
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Android SDK built for");
    }

    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            // If the WebView default cannot be read, the JVM's http.agent property is used, or an
            // empty string when that property is unset.
            return System.getProperty("http.agent", "");
        }
    }
}
