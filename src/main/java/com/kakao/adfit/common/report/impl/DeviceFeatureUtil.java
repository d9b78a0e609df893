/*
 * Lists the features the package manager reports, each followed by a newline, and returns an empty
 * string when it reports none.
 */
package com.kakao.adfit.common.report.impl;

import android.content.Context;
import android.content.pm.FeatureInfo;

/**
 * The system features of the device, one a line.
 */
public class DeviceFeatureUtil {

    public static String getAvailableFeatures(Context context) {
        StringBuilder result = new StringBuilder();
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        // A null array from the package manager yields an empty result rather than a failure.
        if (features != null) {
            for (FeatureInfo feature : features) {
                // A feature without a name is the OpenGL ES version.
                result.append(feature.name != null ? feature.name : "glEsVersion = " + feature.getGlEsVersion());
                result.append('\n');
            }
        }
        return result.toString();
    }
}
