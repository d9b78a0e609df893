/*
 * Gives the embedding app's label and version name, with null replaced by an empty string so
 * callers can append either one directly.
 */
package com.kakao.adfit.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.kakao.adfit.common.report.impl.CrashReportLibraryUtils;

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
        String version = CrashReportLibraryUtils.getVersionName(context);
        // The version comes from CrashReportLibraryUtils; a null result becomes empty.
        return version != null ? version : "";
    }
}
