/*
 * Measures what fraction of a view's width and height is visible on screen, using the view's
 * global visible rectangle.
 */
package com.kakao.adfit.common.util;

import android.graphics.Rect;
import android.view.View;

/**
 * How much of a view is on the screen, per axis, from 0 to 1.
 */
public final class VisibilityUtils {

    private VisibilityUtils() {
    }

    private static Rect visibleRect(View view) {
        Rect rect = new Rect();
        // A null view, a hidden one, or one wholly clipped has no rectangle, so both ratios are 0.
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(rect)) {
            return null;
        }
        return rect;
    }

    public static double getVisibleWidthRatio(View view) {
        Rect rect = visibleRect(view);
        // A zero width also gives 0 instead of a division by zero; a 200 px view showing 150 px
        // gives 0.75.
        return rect == null || view.getWidth() <= 0 ? 0 : (double) rect.width() / view.getWidth();
    }

    public static double getVisibleHeightRatio(View view) {
        Rect rect = visibleRect(view);
        return rect == null || view.getHeight() <= 0 ? 0 : (double) rect.height() / view.getHeight();
    }
}
