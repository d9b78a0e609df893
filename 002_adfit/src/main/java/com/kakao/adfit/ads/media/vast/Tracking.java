package com.kakao.adfit.ads.media.vast;

/**
 * Tracking Tag Class
 */
public class Tracking {
    /**
     * One Tracking element. The event is unknown when the attribute is missing or matches no
     * constant, and the value is the trimmed element text.
     */
    private TrackingEvent event;
    private String value;
    /**
     * The raw offset attribute text, unparsed. It is null when the element has no offset
     * attribute.
     */
    private String offset;

    /**
     * Field values are taken from the builder when build() is called, so later builder calls do
     * not change an instance already built.
     */
    private Tracking(TrackingBuilder builder) {
        this.event = builder.event;
        this.value = builder.value;
        this.offset = builder.offset;
    }

    /**
     * Tracking Builder class
     * 
     * @see Tracking
     */
    public static final class TrackingBuilder {
        private TrackingEvent event;
        private String value;
        private String offset;

        /**
         * {@link TrackingEvent}값 설정
         * 
         * @param event {@link TrackingEvent}
         * @return {@link Tracking.TrackingBuilder}
         */
        public TrackingBuilder setEvent(TrackingEvent event) {
            this.event = event;
            return this;
        }

        /**
         * Tracking URL값 설정
         * 
         * @param value Tracking URL
         * @return {@link Tracking.TrackingBuilder}
         */
        public TrackingBuilder setValue(String value) {
            this.value = value;
            return this;
        }

        /**
         * Offset값 설정
         * 
         * @param offset Offset 값
         * @return {@link Tracking.TrackingBuilder}
         */
        public TrackingBuilder setOffset(String offset) {
            this.offset = offset;
            return this;
        }

        /**
         * Tracking 인스턴스 생성
         * 
         * @return {@link Tracking}
         */
        public Tracking build() {
            return new Tracking(this);
        }
    }

    /**
     * Return the Tracking's tracking event type
     * 
     * @return tracking event type
     */
    public TrackingEvent getEvent() {
        return event;
    }

    /**
     * Return the Tracking's url value
     * 
     * @return tracking's url value
     */
    public String getValue() {
        return value;
    }

    public String getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "Tracking [event=" + event + ", value=" + value + ", offset =" + offset + "]";
    }
}
