package com.kakao.adfit.common.report.impl;

import android.app.ActivityManager;
import android.content.Context;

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
        return memoryInfo.totalMem > 0 ? memoryInfo.availMem * 100f / memoryInfo.totalMem : 0f;
    }

    public static float getAvailableMemorySize(Context context) {
        return getMemoryInfo(context).availMem / MB;
    }

    /**
     * Memory the runtime may use at most, as the device total needs a context.
     */
    public static float getTotalMemorySize() {
        return Runtime.getRuntime().maxMemory() / MB;
    }
}
