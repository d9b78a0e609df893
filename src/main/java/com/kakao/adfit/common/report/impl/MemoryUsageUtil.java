/*
 * Gives free memory as a percentage and in megabytes from ActivityManager's MemoryInfo, fetched
 * afresh on each call. Total memory comes from /proc/meminfo, which needs no Context.
 */
package com.kakao.adfit.common.report.impl;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Memory figures of the device, in megabytes.
 */
public class MemoryUsageUtil {
    private static final float MB = 1024f * 1024f;

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static float getAvailableMemoryPercent(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        // A zero total yields 0 rather than dividing by zero; for example, 1 GiB free of 4 GiB
        // gives 25.0.
        return memoryInfo.totalMem > 0 ? memoryInfo.availMem * 100f / memoryInfo.totalMem : 0f;
    }

    public static float getAvailableMemorySize(Context context) {
        return getMemoryInfo(context).availMem / MB;
    }

    /**
     * The device's total memory from /proc/meminfo; 0 where it cannot be read.
     */
    public static float getTotalMemorySize() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.startsWith("MemTotal:")) {
                        // Every non-digit is stripped, so "MemTotal: 3906716 kB" becomes 3906716.
                        // Dividing that kB figure by 1024 gives megabytes, here about 3815.2.
                        return Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024f;
                    }
                }
            } finally {
                CrashReportLibraryUtils.closeQuietly(reader);
            }
        } catch (IOException | NumberFormatException e) {
            // not readable here
        }
        // A missing MemTotal line, an unreadable file or an unparsable number all end here.
        return 0f;
    }
}
