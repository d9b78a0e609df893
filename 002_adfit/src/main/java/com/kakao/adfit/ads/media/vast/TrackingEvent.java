/*
 * Lists the VAST tracking event kinds the package recognises and turns an event attribute string
 * into one of them, with unknown as the fallback.
 */
package com.kakao.adfit.ads.media.vast;

import android.support.annotation.Nullable;

import com.kakao.adfit.common.viewable.StringUtils;

/**
 * VAST Tracking Event definition
 */
public enum TrackingEvent {
    creativeView,
    start,
    complete,
    firstQuartile,
    midpoint,
    thirdQuartile,
    progress,
    mute,
    unmute, pause,
    resume,
    rewind,
    skip,
    thirtySeconds,
    unknown;

    /**
     * A name that is empty or matches no constant gives unknown, so callers cannot tell a missing
     * event attribute from an unsupported one.
     */
    public static TrackingEvent fromName(@Nullable String name) {
        if (StringUtils.isEmpty(name)) {
            return unknown;
        }
        for (TrackingEvent event : values()) {
            if (StringUtils.isEqual(event.name(), name)) {
                return event;
            }
        }
        return unknown;
    }
}
