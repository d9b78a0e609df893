/*
 * Holds one parsed VAST ad: its URLs, duration text, skip offset, media files, tracking entries,
 * wrapper tag URI and non-linear resource. There are no setters, so everything is fixed through
 * the nested Builder. getSkipOffsetTime derives whole seconds from the skip offset and duration,
 * and getTrackingByType gathers the tracking URLs for one event. NonLinear is a separate holder
 * with chained setters, handed to the builder.
 */
package com.kakao.adfit.ads.media.vast;

import android.text.TextUtils;

import com.kakao.adfit.common.util.TimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VastModel {

    private static final String TAG = "VastModel";

    private String id;
    private String clickThroughUrl;
    private String clickTrackingUrl;

    /** 오류가 발생할때 호출되는 url **/
    private String errorUrl;

    /** 미디어가 화면에 노출되었을때 호출될 url **/
    private String impressionTrackingUrl;

    /** vast 동영상광고 길이  ex) <Duration>00:10:00.000</Duration> **/
    private String duration;

    /** 스킵타입, 스킵까지 걸리는 시간 ex) <Offset>00:00:05.000</Offset> **/
    private SkipOffset skipOffset;
    private List<VastMediaFile> mediaFiles; // 매체파일(동영상) 리스트
    private List<Tracking> trackings; // 여러가지 상태에서 호출될 tracking에 대해서 정의
    private String vastAdTagUri;
    private NonLinear nonLinear;

    /**
     * Copies every builder field. Any field never set on the builder stays null.
     */
    private VastModel(Builder builder) {
        this.id = builder.id;
        this.errorUrl = builder.errorUrl;
        this.impressionTrackingUrl = builder.impressionTrackingUrl;
        this.duration = builder.duration;
        this.trackings = builder.trackings;
        this.clickThroughUrl = builder.clickThroughUrl;
        this.clickTrackingUrl = builder.clickTrackingUrl;
        this.skipOffset = builder.skipOffset;
        this.mediaFiles = builder.mediaFiles;
        this.vastAdTagUri = builder.vastAdTagUri;
        this.nonLinear = builder.nonLinear;
    }

    /**
     * Builder to build {@link VastModel}.
     */
    public static final class Builder {
        private String clickThroughUrl;
        private String errorUrl;
        private String impressionTrackingUrl;
        private String duration;
        private List<Tracking> trackings;
        private String clickTrackingUrl;
        private SkipOffset skipOffset;
        private List<VastMediaFile> mediaFiles;
        private String id;
        private String vastAdTagUri;
        private NonLinear nonLinear;

        public Builder clickThroughUrl(String clickThroughUrl) {
            this.clickThroughUrl = clickThroughUrl;
            return this;
        }

        public Builder errorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
            return this;
        }

        public Builder
        impressionTrackingUrl(String impressionTrackingUrl) {
            this.impressionTrackingUrl = impressionTrackingUrl;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder trackings(List<Tracking> trackings) {
            this.trackings = trackings;
            return this;
        }

        public Builder clickTrackingUrl(String clickTrackingUrl) {
            this.clickTrackingUrl = clickTrackingUrl;
            return this;
        }

        public Builder skipOffset(SkipOffset skipOffset) {
            this.skipOffset = skipOffset;
            return this;
        }

        public Builder mediaFiles(List<VastMediaFile> mediaFiles) {
            this.mediaFiles = mediaFiles;
            return this;
        }

        /**
         * Each call creates a new VastModel from the builder's current values, so one builder can
         * produce several models.
         */
        public VastModel build() {
            return new VastModel(this);
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder vastAdTagUri(String vastAdTagUri) {
            this.vastAdTagUri = vastAdTagUri;
            return this;
        }

        public Builder nonLinear(NonLinear nonLinear) {
            this.nonLinear = nonLinear;
            return this;
        }
    }

    public String getId() {
        return id;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public String getDuration() {
        return duration;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    public List<VastMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public SkipOffset getSkipOffset() {
        return skipOffset;
    }

    /**
     * Returns 0 when there is no skip offset, or when the offset is a percentage but the duration
     * is empty.
     */
    public int getSkipOffsetTime() {
        int timeOffset = 0;
        if (skipOffset != null) {
            // A percentage offset needs the duration to become seconds. Its text must be plain
            // digits for Integer.parseInt, otherwise a NumberFormatException is thrown.
            if (skipOffset.getFormat() == SkipOffset.FORMAT_PERCENTAGE) {
                if (!TextUtils.isEmpty(duration)) {
                    // For example, if the duration converts to 30 seconds and the offset is "20",
                    // this gives 30 * 20 * 0.01 = 6.0, stored as 6. The cast truncates, so a
                    // result of 7.5 becomes 7.
                    timeOffset = (int) (TimeUtil.stringToSeconds(duration)
                            * Integer.parseInt(skipOffset.getOffset()) * 0.01);
                }
            } else {
                // A time-format offset is converted directly and does not depend on the duration.
                timeOffset = TimeUtil.stringToSeconds(skipOffset.getOffset());
            }

        }

        return timeOffset;
    }

    public List<Tracking> getTrackings() {
        return trackings;
    }

    /**
     * Walks the trackings in list order and keeps the URL of each entry whose event equals type.
     * Duplicates are kept, and an empty list is returned when nothing matches. The trackings list
     * must have been set, or the iterator call fails.
     */
    public List<String> getTrackingByType(TrackingEventsType type) {
        Iterator<Tracking> i = trackings.iterator();
        List<String> urls = new ArrayList<String>();
        while (i.hasNext()) {
            Tracking t = i.next();
            // Calls equals on the stored event, so each tracking entry needs a non-null event.
            if (t.getEvent().equals(type)) {
                urls.add(t.getUrl());
            }
        }
        return urls;
    }

    public String getVastAdTagUri() {
        return vastAdTagUri;
    }

    /**
     * Every setter returns this so calls can be chained. The fields are package-private, so they
     * are read directly within this package.
     */
    public static class NonLinear {
        String staticResource;
        String creativeType;
        String iframeResource;
        String htmlResource;
        String clickThrough;
        String clickTracking;

        public NonLinear staticResource(String value) {
            this.staticResource = value;
            return this;
        }

        public NonLinear creativeType(String value) {
            this.creativeType = value;
            return this;
        }

        public NonLinear iframeResource(String value) {
            this.iframeResource = value;
            return this;
        }

        public NonLinear htmlResource(String value) {
            this.htmlResource = value;
            return this;
        }

        public NonLinear clickThrough(String value) {
            this.clickThrough = value;
            return this;
        }

        public NonLinear clickTracking(String value) {
            this.clickTracking = value;
            return this;
        }
    }
}
