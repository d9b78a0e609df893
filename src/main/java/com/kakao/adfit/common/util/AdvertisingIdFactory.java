/*
 * Looks up the advertising ID client class by name and calls getAdvertisingIdInfo, getId and
 * isLimitAdTrackingEnabled reflectively, returning what those report.
 */
package com.kakao.adfit.common.util;

import android.content.Context;

/**
 * Reads the advertising ID from Google Play services when the app has it, by reflection, so the
 * SDK does not depend on it. Call off the main thread, as Play services asks.
 */
public final class AdvertisingIdFactory {
    private static final String CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private AdvertisingIdFactory() {
    }

    public static AdvertisingId getAdvertisingInfo(Context context) {
        try {
            Object info = Class.forName(CLIENT).getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            String id = (String) info.getClass().getMethod("getId").invoke(info);
            boolean limit = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            return new AdvertisingId(id, limit);
        } catch (Throwable notAvailable) {
            return new AdvertisingId(null, true);
        }
    }
}
