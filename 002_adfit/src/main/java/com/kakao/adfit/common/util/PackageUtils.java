package com.kakao.adfit.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Name and version of the app that embeds the SDK.
 */
public final class PackageUtils {

    private PackageUtils() {
    }

    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        CharSequence label = packageManager.getApplicationLabel(context.getApplicationInfo());
        return label != null ? label.toString() : "";
    }

    public static String getApplicationVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
