/*
 * Lists the VAST tracking event names as constants. convert maps event text to a constant and
 * falls back to unknown.
 */
package com.kakao.adfit.ads.media.vast;

import android.support.annotation.Nullable;

import com.kakao.adfit.common.util.StringUtils;

public enum TrackingEventsType {
    creativeView,
    start,
    complete,
    firstQuartile,
    midpoint,
    thirdQuartile,
    progress,
    mute,
    unmute,
    pause,
    resume,
    rewind,
    skip,
    thirtySeconds,
    unknown;

    /**
     * Returns unknown for blank text or text that matches no constant name. For example,
     * "midpoint" gives midpoint, and "unknown" itself also gives unknown.
     */
    public static TrackingEventsType convert(@Nullable String name) {
        if (StringUtils.isBlank(name)) {
            return unknown;
        }

        for (TrackingEventsType event: TrackingEventsType.values()) {
            if (StringUtils.equals(event.name(), name)) {
                return event;
            }
        }
        return unknown;
    }
}
