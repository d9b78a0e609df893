/*
 * An immutable pair of an advertising ID and its tracking-limit flag, built only from within this
 * package.
 */
package com.kakao.adfit.common.util;

/**
 * The advertising ID and the user's limit-ad-tracking choice. Where no ID can be read, there is
 * no ID and tracking counts as limited.
 */
public final class AdvertisingId {
    private final String advertisingId;
    private final boolean limitAdTracking;

    AdvertisingId(String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        // A null ID forces limited tracking, whatever flag was passed.
        this.limitAdTracking = limitAdTracking || advertisingId == null;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }
}
