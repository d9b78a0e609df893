/*
 * Holds one VAST tracking entry: the event it belongs to, the URL to call and an optional offset
 * string. It has no setters, so all three are fixed by the nested Builder.
 * VastModel.getTrackingByType filters these entries by event and collects their URLs.
 */
package com.kakao.adfit.ads.media.vast;

public class Tracking {

    private String url;
    private String offset;
    /**
     * VastModel.getTrackingByType calls equals on this value, so entries stored in a VastModel
     * need a non-null event.
     */
    private TrackingEventsType event;

    private Tracking(Builder builder) {
        this.event = builder.event;
        this.url = builder.url;
        this.offset = builder.offset;
    }

    /**
     * Builder to build {@link Tracking}.
     */
    public static final class Builder {
        private TrackingEventsType event;
        private String url;
        private String offset;

        public Builder event(TrackingEventsType event) {
            this.event = event;
            return this;
        }

        /**
         * Stores the tracking URL, despite the parameter being named value.
         */
        public Builder url(String value) {
            url = value;
            return this;
        }

        public Builder offset(String offset) {
            this.offset = offset;
            return this;
        }

        public Tracking build() {
            return new Tracking(this);
        }
    }

    public TrackingEventsType getEvent() {
        return event;
    }

    public String getUrl() {
        return url;
    }

    public String getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        // The URL is printed under the label "value".
        return "Tracking [event=" + event + ", value=" + url + ", offset =" + offset + "]";
    }
}
