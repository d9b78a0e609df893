package com.kakao.adfit.ads.media.vast;

import android.text.TextUtils;

import com.kakao.adfit.common.viewable.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * VAST 응답을 담는 VastModel 클래스입니다.
 */
public class VastModel {
    private final static String TAG = "VastModel";


    private String id;
    private String impressionUrl;
    private String errorUrl;
    private String clickThroughUrl;
    private String clickTrackingUrl;
    private SkipOffset skipOffset;
    /**
     * The duration is kept as raw text. getSkipOffsetMillis parses it only for percentage offsets.
     */
    private String duration;
    private String adTagUrl;
    private NonLinearAd nonLinear;
    private List<VastMediaFile> mediaFiles;
    private List<Tracking> trackingEvents;

    /**
     * Lists are stored by reference, not copied. Every model built from one builder shares the
     * same List objects, and changes made through a getter show in all of them.
     */
    private VastModel(VastModelBuilder builder) {
        this.id = builder.id;
        this.errorUrl = builder.errorUrl;
        this.impressionUrl = builder.impressionUrl;
        this.duration = builder.duration;
        this.trackingEvents = builder.trackingEvents;
        this.clickThroughUrl = builder.clickThroughUrl;
        this.clickTrackingUrl = builder.clickTrackingUrl;
        this.skipOffset = builder.skipOffset;
        this.mediaFiles = builder.mediaFiles;
        this.adTagUrl = builder.adTagUrl;
        this.nonLinear = builder.nonLinear;
    }

    /**
     * VastModel 생성하는 Builder 클래스입니다.
     */
    public static final class VastModelBuilder {
        /**
         * Every setter overwrites. When a response repeats an element, the last one parsed wins,
         * and unset fields build as null.
         */
        private String id;
        private String impressionUrl;
        private String errorUrl;
        private String clickThroughUrl;
        private String clickTrackingUrl;
        private SkipOffset skipOffset;
        private String duration;
        private List<VastMediaFile> mediaFiles;
        private List<Tracking> trackingEvents;
        private String adTagUrl;
        private NonLinearAd nonLinear;

        /**
         * VAST 응답의 ClickThrough 설정합니다.
         *
         * @param clickThroughUrl ClickThrough 정보
         * @return {@link VastModel.VastModelBuilder}
         */
        public VastModelBuilder setClickThroughUrl(String clickThroughUrl) {
            this.clickThroughUrl = clickThroughUrl;
            return this;
        }

        /**
         * VAST 응답의 Error 설정합니다.
         *
         * @param errorUrl Error 정보
         * @return {@link VastModel.VastModelBuilder}
         */
        public VastModelBuilder setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
            return this;
        }

        /**
         * VAST 응답의 Impression 설정합니다.
         *
         * @param impressionUrl Impression 정보
         * @return {@link VastModel.VastModelBuilder}
         */
        public VastModelBuilder setImpressionUrl(String impressionUrl) {
            this.impressionUrl = impressionUrl;
            return this;
        }

        /**
         * VAST 응답의 Duration 설정합니다.
         *
         * @param duration 이미지 광고의 노출 시간 혹은 비디오 길이
         * @return {@link VastModel.VastModelBuilder}
         */
        public VastModelBuilder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        /**
         * VAST 응답의 TrackingEvent 설정합니다.
         *
         * @param trackingEvents TrackingEvent 값 리스트
         * @return {@link VastModel.VastModelBuilder}
         */
        public VastModelBuilder setTrackingEvents(List<Tracking> trackingEvents) {
            this.trackingEvents = trackingEvents;
            return this;
        }

        /**
         * VAST 응답의 ClickTracking Url 설정합니다.
         *
         * @param clickTrackingUrl ClickTracking 정보
         * @return {@link VastModel.VastModelBuilder}
         */
        public VastModelBuilder setClickTrackingUrl(String clickTrackingUrl) {
            this.clickTrackingUrl = clickTrackingUrl;
            return this;
        }

        /**
         * VAST 응답의 SkipOffset 설정합니다.
         *
         * @param skipOffset 비디오 스킵을 위한 SkipOffset 값
         * @return {@link VastModel.VastModelBuilder}
         */
        public VastModelBuilder setSkipOffset(SkipOffset skipOffset) {
            this.skipOffset = skipOffset;
            return this;
        }

        /**
         * VAST 응답의 MediaFiles 설정합니다.
         *
         * @param mediaFiles 다운로드 할 수 있는 MediaFile들의 리스트
         * @return {@link VastModel.VastModelBuilder}
         */
        public VastModelBuilder setMediaFiles(List<VastMediaFile> mediaFiles) {
            this.mediaFiles = mediaFiles;
            return this;
        }

        /**
         * VAST 응답의 광고 ID 값 설정합니다.
         *
         * @param id 광고 ID 값
         * @return {@link VastModel.VastModelBuilder}
         */
        public VastModelBuilder setId(String id) {
            this.id = id;
            return this;
        }

        /**
         * VAST 응답의 AdTag URL 설정합니다.
         *
         * @param adTagUrl AdTag URL
         * @return {@link VastModel.VastModelBuilder}
         */
        public VastModelBuilder setAdTagUrl(String adTagUrl) {
            this.adTagUrl = adTagUrl;
            return this;
        }

        /**
         * VAST 응답의 NonLinearAd 를 설정합니다.
         *
         * @param nonLinear NonLinearAd 정보
         * @return {@link VastModel.VastModelBuilder}
         */
        public VastModelBuilder setNonLinear(NonLinearAd nonLinear) {
            this.nonLinear = nonLinear;
            return this;
        }

        /**
         * 지정한 값을 설정한 VastModel을 생성합니다.
         *
         * @return {@link VastModel}
         */
        public VastModel build() {
            return new VastModel(this);
        }
    }

    /**
     * A mutable holder for a non-linear creative. Its setters return this for chaining.
     */
    public static class NonLinearAd {
        String staticResource;
        String creativeType;
        String iFrameResource;
        String htmlResource;
        //NonLinearClickThrough
        String clickThroughUrl;
        //NonLinearClickTracking
        String clickTrackingUrl;

        public NonLinearAd setStaticResource(String staticResource) {
            this.staticResource = staticResource;
            return this;
        }

        public NonLinearAd setCreativeType(String creativeType) {
            this.creativeType = creativeType;
            return this;
        }

        public NonLinearAd setIFrameResource(String iFrameResource) {
            this.iFrameResource = iFrameResource;
            return this;
        }

        public NonLinearAd setHtmlResource(String htmlResource) {
            this.htmlResource = htmlResource;
            return this;
        }

        public NonLinearAd setClickThroughUrl(String clickThroughUrl) {
            this.clickThroughUrl = clickThroughUrl;
            return this;
        }

        public NonLinearAd setClickTrackingUrl(String clickTrackingUrl) {
            this.clickTrackingUrl = clickTrackingUrl;
            return this;
        }
    }

    /**
     * Return the VAST's id value
     *
     * @return VAST id value
     */
    public String getId() {
        return id;
    }

    /**
     * Return the VAST's ClickThroughUrl
     *
     * @return VAST's ClickThroughUrl value
     */
    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    /**
     * Return the VAST's ClickTrackingUrl
     *
     * @return VAST's ClickTrackingUrl value
     */
    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    /**
     * Return the VAST's Duration
     *
     * @return VAST's Duration value
     */
    public String getDuration() {
        return duration;
    }

    /**
     * Return the VAST's Error Url
     *
     * @return VAST's Error Url value
     */
    public String getErrorUrl() {
        return errorUrl;
    }

    /**
     * Return the VAST's Impression Url
     *
     * @return VAST's Impression Url value
     */
    public String getImpressionUrl() {
        return impressionUrl;
    }

    /**
     * Returns the available downloadable video in the VAST response.
     *
     * @return VAST's media files
     */
    public List<VastMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * Return the VAST's SkipOffset value
     *
     * @return VAST's SkipOffset value
     */
    public SkipOffset getSkipOffset() {
        return skipOffset;
    }

    /**
     * 스킵 오프셋을 시간 값으로 돌려줍니다. 스킵 오프셋이 없으면 0 입니다.
     *
     * @return 스킵 오프셋에 해당하는 시간 값
     */
    public int getSkipOffsetMillis() {
        // Stays 0 when there is no skip offset, or when a percentage offset has no duration to
        // scale.
        int skipOffsetMillis = 0;
        if (skipOffset != null) {
            // A percentage scales the duration. If TimeUtils.parseDuration gives 30000 and the
            // value is "25", the result is (int)(30000 * 0.25) = 7500, and the cast truncates
            // toward zero.
            if (skipOffset.getType() == SkipOffset.TYPE_PERCENT) {
                if (!TextUtils.isEmpty(duration)) {
                    // A value that is not an integer, such as "12.5", makes Integer.parseInt throw
                    // NumberFormatException out of this method.
                    skipOffsetMillis = (int) (TimeUtils.parseDuration(duration) * (Integer.parseInt
                            (skipOffset.getValue()) * 0.01));
                }
            } else {
                // A time offset keeps its raw text, such as "00:00:05", and is parsed the same way
                // as the duration.
                skipOffsetMillis = TimeUtils.parseDuration(skipOffset.getValue());
            }
        }
        return skipOffsetMillis;
    }

    /**
     * Return the VAST's tracking events
     *
     * @return VAST's tracking events
     */
    public List<Tracking> getTrackingEvents() {
        return trackingEvents;
    }

    /**
     * 지정한 이벤트에 해당하는 tracking event values
     *
     * @param event 요청한 TrackingEvent
     * @return 지정한 TrackingEvent에 해당하는  tracking event values
     */
    public List<String> getTrackingUrls(TrackingEvent event) {
        // Collects the values whose event equals the given one. List order and duplicates are
        // kept, and an empty list means no match.
        Iterator<Tracking> iterator = trackingEvents.iterator();
        List<String> urlList = new ArrayList<String>();
        while (iterator.hasNext()) {
            Tracking t = iterator.next();
            if (t.getEvent().equals(event)) {
                urlList.add(t.getValue());
            }
        }
        return urlList;
    }


    public String getAdTagUrl() {
        return adTagUrl;
    }

}
