/*
 * Converts a pixel length to density-independent pixels using the context's display density.
 */
package com.kakao.adfit.common.util;

import android.content.Context;

/**
 * Pixels and density-independent pixels.
 */
public final class Dips {

    private Dips() {
    }

    public static int pixelsToIntDips(float pixels, Context context) {
        // Adding 0.5 before the cast rounds to the nearest whole number: 301 px at density 2 gives
        // 150.5 + 0.5, so 151.
        return (int) (pixels / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
