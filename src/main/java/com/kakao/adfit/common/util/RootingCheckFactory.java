/*
 * Checks once, when checkItOut is called, whether the build is signed with test keys or an su
 * binary exists at any of four fixed paths, and keeps the answer in an immutable instance.
 */
package com.kakao.adfit.common.util;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a test-keys build or an su binary on the usual paths.
 */
public final class RootingCheckFactory {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    private final boolean rooted;

    private RootingCheckFactory(boolean rooted) {
        this.rooted = rooted;
    }

    public static RootingCheckFactory checkItOut() {
        boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (String path : SU_PATHS) {
            // Every path is checked even after a match; any single existing file marks the device
            // rooted.
            rooted |= new File(path).exists();
        }
        return new RootingCheckFactory(rooted);
    }

    public boolean getRooted() {
        return rooted;
    }
}
