/*
 * Pairs an event type string with a tracking url; both start null.
 */
package com.kakao.adfit.common.json;

public class EventTracker extends Node {
    public EventTracker(Class<?> type) {
        super(type);
    }
    public String type;
    public String url;
}
