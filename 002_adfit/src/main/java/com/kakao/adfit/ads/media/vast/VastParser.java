/*
 * Turns a VAST XML string into a VastModel by walking it once with an Android pull parser inside
 * the constructor. Each parse method handles one element: it checks the start tag, loops over
 * child start tags, passes known children down and skips the rest. The walk runs VAST, Ad, InLine
 * or Wrapper, Creatives, Creative, Linear, then Linear's Duration, TrackingEvents, MediaFiles and
 * VideoClicks. Results go into one shared VastModelBuilder, so a later element of the same kind
 * overwrites an earlier value. Parse errors are logged, not thrown, and getVastModel then builds
 * from whatever was collected.
 */
package com.kakao.adfit.ads.media.vast;

import android.util.Xml;

import com.kakao.adfit.ads.AdLog;
import com.kakao.adfit.ads.media.vast.SkipOffset.SkipOffsetBuilder;
import com.kakao.adfit.ads.media.vast.Tracking.TrackingBuilder;
import com.kakao.adfit.ads.media.vast.VastMediaFile.VastMediaFileBuilder;
import com.kakao.adfit.ads.media.vast.VastModel.NonLinearAd;
import com.kakao.adfit.ads.media.vast.VastModel.VastModelBuilder;
import com.kakao.adfit.common.viewable.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * VAST 태그를 파싱해 VAST 모델로 변환한다.
 */
public class VastParser {
    private final static String LOG_TAG = VastParser.class.getSimpleName();

    /**
     * parse requires the document's first start tag to have exactly this name, otherwise the parse
     * fails and no model is produced.
     */
    public final static String TAG_VAST = "VAST";

    private final static String TAG_AD = "Ad";
    private final static String TAG_IN_LINE = "InLine";

    //VAST Wrapper Module
    private final static String TAG_WRAPPER = "Wrapper";
    private final static String TAG_VAST_AD_TAG_URI = "VASTAdTagURI";

    private final static String TAG_IMPRESSION = "Impression";

    private final static String TAG_CREATIVES = "Creatives";
    private final static String TAG_ERROR = "Error";
    private final static String TAG_CREATIVE = "Creative";

    private final static String TAG_LINEAR = "Linear";
    private final static String TAG_DURATION = "Duration";
    private final static String TAG_TRACKING_EVENTS = "TrackingEvents";
    private final static String TAG_TRACKING = "Tracking";

    private final static String TAG_MEDIA_FILES = "MediaFiles";
    private final static String TAG_MEDIA_FILE = "MediaFile";

    private final static String TAG_VIDEO_CLICKS = "VideoClicks";
    private final static String TAG_CLICK_THROUGH = "ClickThrough";
    private final static String TAG_CLICK_TRACKING = "ClickTracking";

    // non-linear
    private final static String TAG_NON_LINEAR_ADS = "NonLinearAds";
    private final static String TAG_NON_LINEAR = "NonLinear";
    private final static String TAG_NON_LINEAR_CLICK_THROUGH = "NonLinearClickThrough";
    private final static String TAG_NON_LINEAR_CLICK_TRACKING = "NonLinearClickTracking";
    private final static String TAG_STATIC_RESOURCE = "StaticResource";
    private final static String TAG_IFRAME_RESOURCE = "IFrameResource";
    private final static String TAG_HTML_RESOURCE = "HTMLResource";
    private final static String TAG_CREATIVE_TYPE = "creativeType";


    /**
     * Created only after the root tag checks out, so it stays null when the input is not a VAST
     * document; the parse methods below assume it is non-null.
     */
    private VastModelBuilder adBuilder;
    /**
     * Set once any Ad holds a Wrapper element and never reset, so one wrapped Ad among several
     * makes it true; volatile makes the value written during construction visible to readers on
     * other threads.
     */
    private volatile boolean wrapper;
    /**
     * Holds the last list returned by parseTrackingEvents under a Linear; the same list object is
     * handed to the builder, so both refer to it.
     */
    private List<Tracking> trackingEvents = new ArrayList<>();

    private void log(String message) {
        AdLog.debug(LOG_TAG, message);
    }

    private void logError(String message, Exception e) {
        AdLog.error(LOG_TAG, message, e);
    }

    /**
     * XML파서를 생성한다.
     * 
     * @param xml 파싱할 XML 데이터
     */
    public VastParser(String xml) {
        // Parsing happens here, once; any exception, including NumberFormatException from a bad
        // MediaFile attribute, stops the walk and is only logged, leaving the builder with the
        // values read before the failure.
        try {
            parse(xml);
        } catch (Exception e) {
            logError("Error parsing VAST XML", e);
        }
    }

    /**
     * 파싱된 VAST 모델을 돌려준다.
     * 
     * @return 파싱된 VAST model
     */
    public synchronized VastModel getVastModel() {
        // Null means the root tag was never accepted, for example a first element other than VAST.
        if (adBuilder == null) {
            return null;
        }
        // Each call builds a fresh VastModel from the current builder state; lists are passed by
        // reference, since the builder and the model constructor only assign them.
        return adBuilder.build();
    }

    private void parseAdTagUri(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_VAST_AD_TAG_URI);
        // The trimmed text of VASTAdTagURI is stored as the ad tag URL; readText already leaves
        // the parser on the end tag that the next require checks.
        String value = readText(parser);
        adBuilder.setAdTagUrl(value);
        parser.require(XmlPullParser.END_TAG, null, TAG_VAST_AD_TAG_URI);
    }

    public boolean isWrapper() {
        return wrapper;
    }

    private void parseAd(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_AD);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Both checks are plain ifs, but after a handler returns, name still holds the handled
            // tag, so at most one branch runs per child.
            if (name.equals(TAG_IN_LINE)) {
                log("VAST file contains inline ad information.");
                parseInLine(parser);
            }
            if (name.equals(TAG_WRAPPER)) {
                log("VAST file contains wrapped ad information. [" + this + "]");
                // The flag is set before parsing the Wrapper, so it stays set even if parsing that
                // element later fails.
                this.wrapper = true;
                parseWrapper(parser);
            }
        }
    }

    private void parseCreative(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_CREATIVE);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // A Linear's skipoffset attribute decides the SkipOffset kind by whether it contains a
            // colon.
            if (name != null && name.equals(TAG_LINEAR)) {
                String offset = parser.getAttributeValue(null, "skipoffset");

                SkipOffsetBuilder skipOffsetBuilder = new SkipOffsetBuilder();
                // No colon means a percentage: the last character is dropped, so "25%" is stored
                // as "25" with TYPE_PERCENT, which VastModel.getSkipOffsetMillis later parses and
                // applies to the duration.
                if (offset != null && offset.indexOf(":") < 0) {
                    String value = offset.substring(0, offset.length() - 1);
                    skipOffsetBuilder.setType(SkipOffset.TYPE_PERCENT);
                    skipOffsetBuilder.setValue(value);
                    adBuilder.setSkipOffset(skipOffsetBuilder.build());
                } else if (offset != null && offset.indexOf(":") >= 0) {
                    skipOffsetBuilder.setType(SkipOffset.TYPE_TIME);
                    skipOffsetBuilder.setValue(offset);
                    adBuilder.setSkipOffset(skipOffsetBuilder.build());
                }
                log("Linear skip offset is " + adBuilder.build().toString());

                // The attribute is read before parseLinear because the parser must still sit on
                // the Linear start tag for getAttributeValue to see it.
                parseLinear(parser);
            } else if (name != null && name.equals(TAG_NON_LINEAR_ADS)) {
                // NonLinearAds is skipped whole, the same as any unrecognised child.
                skipElement(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_CREATIVES);
        // The loop ends at this element's own END_TAG because each child start tag is either
        // handled or skipped up to its own end tag before next() is called again; whitespace text
        // and other events are passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name != null && name.equals(TAG_CREATIVE)) {
                parseCreative(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseInLine(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_IN_LINE);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // Impression and Error each hold one URL; if either appears more than once, the last
            // one read wins.
            if (name != null && name.equals(TAG_IMPRESSION)) {
                adBuilder.setImpressionUrl(readElementText(parser, name));
                log("Impression tracker url: " + adBuilder.build().getImpressionUrl());
            } else if (name != null && name.equals(TAG_CREATIVES)) {
                parseCreatives(parser);
            } else if (name != null && name.equals(TAG_ERROR)) {
                adBuilder.setErrorUrl(readElementText(parser, name));
                log("Error url: " + adBuilder.build().getErrorUrl());
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_LINEAR);
        while (parser.next() != XmlPullParser.END_TAG) {
            String name = parser.getName();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // Duration is stored as the raw trimmed string; VastModel parses it only inside
            // getSkipOffsetMillis.
            if (name != null && name.equals(TAG_DURATION)) {
                this.adBuilder.setDuration(readElementText(parser, name));
                log("Video duration: " + adBuilder.build().getDuration());
            } else if (name != null && name.equals(TAG_TRACKING_EVENTS)) {
                // Both the field and the builder get the new list, so a second TrackingEvents
                // element replaces the first one's entries rather than adding to them.
                trackingEvents = parseTrackingEvents(parser);
                adBuilder.setTrackingEvents(trackingEvents);
            } else if (name != null && name.equals(TAG_MEDIA_FILES)) {
                parseMediaFiles(parser);
            } else if (name != null && name.equals(TAG_VIDEO_CLICKS)) {
                parseVideoClicks(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseMediaFiles(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_MEDIA_FILES);
        // A new list per MediaFiles element, handed to the builder after the loop, so a later
        // MediaFiles replaces an earlier one.
        List<VastMediaFile> mediaFiles = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name != null && name.equals(TAG_MEDIA_FILE)) {
                parser.require(XmlPullParser.START_TAG, null, TAG_MEDIA_FILE);

                String type = parser.getAttributeValue(null, "type");
                String bitrate = parser.getAttributeValue(null, "bitrate");
                String width = parser.getAttributeValue(null, "width");
                String height = parser.getAttributeValue(null, "height");
                // Only &amp;, &lt; and &gt; are replaced. replaceAll takes a regex, but these
                // patterns contain no special characters.
                String mediaFileUrl = readText(parser).replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll("&gt;", ">");

                // Only video/mp4 entries are kept; others are still read through so the parser
                // reaches their end tag.
                if (type != null && "video/mp4".equals(type)) {
                    VastMediaFileBuilder vastMediaFileBuilder = new VastMediaFileBuilder();

                    vastMediaFileBuilder.setUrl(mediaFileUrl);
                    // Missing numeric attributes become 0; a present but non-numeric one throws
                    // NumberFormatException, which ends the whole parse in the constructor's
                    // catch.
                    vastMediaFileBuilder.setBitrate(bitrate != null ? Integer.valueOf(bitrate) : 0);
                    vastMediaFileBuilder.setWidth(width != null ? Integer.valueOf(width) : 0);
                    vastMediaFileBuilder.setHeight(height != null ? Integer.valueOf(height) : 0);
                    log("MediaFile: " + vastMediaFileBuilder.toString());
                    mediaFiles.add(vastMediaFileBuilder.build());

                }

                // readText has left the parser on this end tag, whether the element had text or
                // was empty.
                parser.require(XmlPullParser.END_TAG, null, TAG_MEDIA_FILE);
            } else {
                skipElement(parser);
            }
        }
        adBuilder.setMediaFiles(mediaFiles);
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String NEGATIVE_TEXT = "";

        String text = NEGATIVE_TEXT;

        final int NEXT_EVENT_TEXT = XmlPullParser.TEXT;
        // One next() decides: a TEXT event gives the content, anything else gives an empty string.
        // For an empty element such as <Error/>, that next event is already the END_TAG, so the
        // caller's end-tag check still holds.
        if (parser.next() == NEXT_EVENT_TEXT) {
            text = parser.getText();
            // nextTag steps to the closing tag, passing over whitespace; it throws if something
            // other than whitespace or a tag follows.
            parser.nextTag();
        } else {
            log("No text: " + parser.getName());
        }

        // Surrounding whitespace is removed, so a value written on its own indented line keeps
        // only its inner text.
        return text.trim();
    }

    private String readElementText(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        final String NEGATIVE_TEXT = "";

        String text = NEGATIVE_TEXT;
        if (StringUtils.isEmpty(tag)) {
            return text;
        }

        // Expects the named start tag and leaves the parser on its matching end tag, the state
        // every caller loop relies on.
        parser.require(XmlPullParser.START_TAG, null, tag);
        text = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tag);

        return text;
    }

    private ArrayList<Tracking> parseTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_TRACKING_EVENTS);

        ArrayList<Tracking> trackingUrls = new ArrayList<Tracking>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name != null && name.equals(TAG_TRACKING)) {
                // Both attributes are read before readText moves off the start tag; the offset is
                // kept as raw text.
                String event = parser.getAttributeValue(null, "event");
                String offset = parser.getAttributeValue(null, "offset");

                log("tracking event : " + event);

                parser.require(XmlPullParser.START_TAG, null, TAG_TRACKING);
                TrackingBuilder trackingBuilder = new TrackingBuilder();
                // Unrecognised or missing event names become TrackingEvent.unknown rather than
                // being dropped, so each Tracking child yields one entry.
                trackingBuilder.setEvent(TrackingEvent.fromName(event))
                    .setValue(readText(parser))
                    .setOffset(offset);

                Tracking tracking = trackingBuilder.build();
                trackingUrls.add(tracking);

                log("Added VAST tracking \"" + tracking.toString() + "\"");

                parser.require(XmlPullParser.END_TAG, null, TAG_TRACKING);
            } else {
                skipElement(parser);
            }
        }
        // Entries keep document order, and the same event may appear many times, each with its own
        // URL.
        return trackingUrls;
    }

    private void parse(String xml) throws XmlPullParserException, IOException {
        // Namespace processing is off, so prefixed names keep their prefix and the plain name
        // comparisons below match only unprefixed elements.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        // nextTag moves to the first start tag, and require throws if it is not VAST, before
        // adBuilder is created.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, TAG_VAST);
        adBuilder = new VastModelBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Each Ad's id overwrites the previous one, so with several Ads the model carries the
            // last id while other fields come from whichever Ad set them last.
            if (parser.getName().equals(TAG_AD)) {
                adBuilder.setId(parser.getAttributeValue(null, "id"));

                parseAd(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_VIDEO_CLICKS);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // ClickThrough and ClickTracking each keep one URL, the last one read.
            if (name != null && name.equals(TAG_CLICK_THROUGH)) {
                adBuilder.setClickThroughUrl(readElementText(parser, name));
                log("Video clickthrough url: " + adBuilder.build().getClickThroughUrl());
            } else if (name != null && name.equals(TAG_CLICK_TRACKING)) {
                adBuilder.setClickTrackingUrl(readElementText(parser, name));
                log("Video clicktracking url: " + adBuilder.build().getClickTrackingUrl());
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_WRAPPER);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // A Wrapper feeds the same builder as InLine: its Impression and Creatives are
            // recorded the same way, plus the VASTAdTagURI that points to the next VAST document.
            if (name != null && name.equals(TAG_IMPRESSION)) {
                adBuilder.setImpressionUrl(readElementText(parser, name));
                log("Impression tracker url: " + adBuilder.build().getImpressionUrl());
            } else if (name != null && name.equals(TAG_CREATIVES)) {
                parseCreatives(parser);
            } else if (name != null && name.equals(TAG_VAST_AD_TAG_URI)) {
                parseAdTagUri(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseNonLinearAds(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_NON_LINEAR_ADS);

        while (parser.next() != XmlPullParser.END_TAG) {
            String name = parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (name != null && name.equals(TAG_NON_LINEAR)) {
                parseNonLinear(parser);
            } else if (name != null && name.equals(TAG_TRACKING_EVENTS)) {
                parseTrackingEvents(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseNonLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TAG_NON_LINEAR);
        NonLinearAd nonLinearAd = new NonLinearAd();
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (StringUtils.isEqual(name, TAG_HTML_RESOURCE)) {
                nonLinearAd.setHtmlResource(readElementText(parser, name));
            } else if (StringUtils.isEqual(name, TAG_IFRAME_RESOURCE)) {
                nonLinearAd.setIFrameResource(readElementText(parser, name));
            } else if (StringUtils.isEqual(name, TAG_STATIC_RESOURCE)) {
                nonLinearAd.setCreativeType(parser.getAttributeValue(null, TAG_CREATIVE_TYPE));
                nonLinearAd.setStaticResource(readElementText(parser, name));
            } else if (StringUtils.isEqual(name, TAG_NON_LINEAR_CLICK_THROUGH)) {
                nonLinearAd.setClickThroughUrl(readElementText(parser, name));
            } else if (StringUtils.isEqual(name, TAG_NON_LINEAR_CLICK_TRACKING)) {
                nonLinearAd.setClickTrackingUrl(readElementText(parser, name));
            } else {
                skipElement(parser);
            }
        }
        adBuilder.setNonLinear(nonLinearAd);
    }

    /**
     * 현재 시작 태그와 그 하위 태그를 모두 건너뛴다.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a start tag; it returns with the parser on the matching end tag, so
        // the caller's next() continues after the skipped element.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open elements: for <A><B/></A> it goes 1, then 2 on B's start, 1 on B's end
        // and 0 on A's end, where the loop stops.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }
}
