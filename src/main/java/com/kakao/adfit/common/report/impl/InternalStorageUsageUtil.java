/*
 * Reads the data partition through a fresh StatFs on each call. It gives free space as a
 * percentage, or free and total size in GiB.
 */
package com.kakao.adfit.common.report.impl;

import android.os.Environment;
import android.os.StatFs;

/**
 * Space of the internal storage, in gigabytes.
 */
public class InternalStorageUsageUtil {
    private static final float GB = 1024f * 1024f * 1024f;

    private static StatFs getStatFs() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    public static float getAvailableStoragePercent() {
        StatFs statFs = getStatFs();
        long total = statFs.getTotalBytes();
        // For example, 16 GiB free of 64 GiB gives 25.0. A total of 0 gives 0 instead of dividing
        // by zero.
        return total > 0 ? statFs.getAvailableBytes() * 100f / total : 0f;
    }

    public static float getAvailableStorageSize() {
        return getStatFs().getAvailableBytes() / GB;
    }

    public static float getTotalStorageSize() {
        return getStatFs().getTotalBytes() / GB;
    }
}
