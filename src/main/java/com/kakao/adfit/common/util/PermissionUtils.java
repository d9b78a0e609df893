/*
 * Reports true only when the app holds both INTERNET and ACCESS_NETWORK_STATE, asking
 * CrashReportLibraryUtils about each one; the second check is skipped once the first fails.
 */
package com.kakao.adfit.common.util;

import android.Manifest;
import android.content.Context;

import com.kakao.adfit.common.report.impl.CrashReportLibraryUtils;

/**
 * The permissions the SDK cannot work without.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean checkMandatoryPermission(Context context) {
        return CrashReportLibraryUtils.hasPermission(context, Manifest.permission.INTERNET)
                && CrashReportLibraryUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }
}
