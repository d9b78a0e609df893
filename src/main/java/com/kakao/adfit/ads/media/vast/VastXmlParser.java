/*
 * Turns a VAST XML string into a VastModel with Android's pull parser. The constructor runs the
 * whole parse at once and catches any exception, so a bad document leaves a half-filled or null
 * builder instead of throwing. Each read method checks its own start tag and walks the child start
 * tags until its matching end tag. It hands known children to a deeper reader and skips the rest,
 * so data moves from VAST through Ad, InLine or Wrapper, Creatives, Creative and Linear down to
 * the leaf readers. Every reader writes into the one shared builder, so a repeated element
 * overwrites an earlier value. parse() builds the result afterwards, and hasWrapper reports
 * whether a Wrapper element was seen.
 */
package com.kakao.adfit.ads.media.vast;

import android.util.Xml;

import com.kakao.adfit.ads.AdCommon;
import com.kakao.adfit.common.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastXmlParser {

    private static final String LOGTAG = VastXmlParser.class.getSimpleName();

    private static final String VAST_ADTAGURI_TAG = "VASTAdTagURI";
    public static final String VAST_START_TAG = "VAST";
    private static final String VAST_AD_TAG = "Ad";
    private static final String VAST_INLINE_TAG = "InLine";
    private static final String VAST_WRAPPER_TAG = "Wrapper";
    private static final String VAST_IMPRESSION_TAG = "Impression";
    private static final String VAST_CREATIVES_TAG = "Creatives";
    private static final String VAST_ERROR_TAG = "Error";
    private static final String VAST_CREATIVE_TAG = "Creative";
    private static final String VAST_LINEAR_TAG = "Linear";
    private static final String VAST_DURATION_TAG = "Duration";
    private static final String VAST_TRACKINGEVENTS_TAG = "TrackingEvents";
    private static final String VAST_TRACKING_TAG = "Tracking";
    private static final String VAST_MEDIAFILES_TAG = "MediaFiles";
    private static final String VAST_MEDIAFILE_TAG = "MediaFile";
    private static final String VAST_VIDEOCLICKS_TAG = "VideoClicks";
    private static final String VAST_CLICKTHROUGH_TAG = "ClickThrough";
    private static final String VAST_CLICKTRACKING_TAG = "ClickTracking";
    private static final String VAST_NONLINEAR_ADS_TAG = "NonLinearAds";
    private static final String VAST_NONLINEAR_TAG = "NonLinear";
    private static final String VAST_NONLINEAR_CLICKTHROUGH = "NonLinearClickThrough";
    private static final String VAST_NONLINEAR_CLICKTRACKING = "NonLinearClickTracking";
    private static final String VAST_STATIC_RESOURCE = "StaticResource";
    private static final String VAST_IFRAME_RESOURCE = "IFrameResource";
    private static final String VAST_HTML_RESOURCE = "HTMLResource";

    private static final String ATTR_CREATIVE_TYPE = "creativeType";

    /**
     * Replaced, not appended to, by each TrackingEvents block inside a Linear; the builder is
     * given this same list object.
     */
    private List<Tracking> trackings = new ArrayList<>();
    /**
     * Stays null unless readVAST got past the root check, so setInput or root-tag failures show up
     * as a null result from parse().
     */
    private VastModel.Builder vastModel;

    /**
     * Written during construction and read by hasWrapper; volatile makes the write visible to a
     * reader on another thread.
     */
    private volatile boolean hasWrapper;

    private void debug(String msg) {
        AdCommon.debug(LOGTAG, msg);
    }

    private void debug(String msg, Exception e) {
        AdCommon.debug(LOGTAG, msg, e);
    }

    /**
     * The catch also absorbs NumberFormatException from media file attributes and
     * IllegalStateException from skip. Whatever was stored in the builder before the failure stays
     * there.
     */
    public VastXmlParser(String data) {
        try {
            readVAST(data);
        } catch (Exception e) {
            debug("Error parsing VAST XML", e);
        }
    }

    /**
     * Returns null only when the builder was never created; otherwise each call builds a fresh
     * model from the builder's current state, even after a parse that stopped early.
     */
    public synchronized VastModel parse() {
        if (vastModel == null) return null;
        return this.vastModel.build();
    }

    /**
     * Caller must be on the VASTAdTagURI start tag; readText leaves the parser on the matching end
     * tag, which the final require checks.
     */
    private void getWrappedVast(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_ADTAGURI_TAG);
        String url = readText(parser);
        vastModel.vastAdTagUri(url);
        parser.require(XmlPullParser.END_TAG, null, VAST_ADTAGURI_TAG);
    }

    public boolean hasWrapper() {
        return hasWrapper;
    }

    /**
     * The loop stops at the first END_TAG returned by next(); readInLine and readWrapper consume
     * their whole subtrees, so the end tag reached after them belongs to Ad.
     */
    private void readAd(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_AD_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(VAST_INLINE_TAG)) {
                debug("VAST file contains inline ad information.");
                readInLine(parser);
            }
            if (name.equals(VAST_WRAPPER_TAG)) {
                debug("VAST file contains wrapped ad information. [" + this + "]");
                // Set before readWrapper runs, so the flag stays true even if reading the wrapper
                // throws.
                hasWrapper = true;
                readWrapper(parser);
            }
        }
    }

    /**
     * Only Linear children are read; the skip offset is stored before readLinear so it is in the
     * builder even if the Linear body fails to parse.
     */
    private void readCreative(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVE_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name != null && name.equals(VAST_LINEAR_TAG)) {

                String skipOffsetStr = parser.getAttributeValue(null, "skipoffset");
                SkipOffset.Builder skipOffset = new SkipOffset.Builder();

                // Without ':' the offset carries a one-character suffix, which is dropped
                if (skipOffsetStr != null && skipOffsetStr.indexOf(":") < 0) {
                    // Example: "25%" becomes "25" with format 0, while "00:00:05" contains ':' and
                    // is kept whole with format 1. A missing attribute stores no skip offset at
                    // all.
                    skipOffsetStr = skipOffsetStr.substring(0, skipOffsetStr.length() - 1);
                    skipOffset.format(0);
                    skipOffset.offset(skipOffsetStr);
                    vastModel.skipOffset(skipOffset.build());
                } else if (skipOffsetStr != null && skipOffsetStr.indexOf(":") >= 0) {
                    skipOffset.format(1);
                    skipOffset.offset(skipOffsetStr);
                    vastModel.skipOffset(skipOffset.build());
                }

                // Builds a whole model only to log it; this has no effect on the parsed data.
                debug("Linear skip offset is " + vastModel.build().toString());
                readLinear(parser);
            } else if (name != null && name.equals(VAST_NONLINEAR_ADS_TAG)) {
                // NonLinearAds content is discarded here in the same way as any other non-Linear
                // child of Creative.
                skip(parser);
            } else {
                skip(parser);
            }
        }

    }

    /**
     * Each Creative is read in document order into the same builder, so a later Linear's values
     * replace an earlier one's.
     */
    private void readCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVES_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name != null && name.equals(VAST_CREATIVE_TAG)) {
                readCreative(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Impression and Error are stored through readText(parser, name), which leaves the parser on
     * their end tags so the loop continues with the next sibling.
     */
    private void readInLine(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_INLINE_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name != null && name.equals(VAST_IMPRESSION_TAG)) {
                // When there are several Impression elements, only the last URL survives, because
                // each one overwrites the builder field.
                vastModel.impressionTrackingUrl(readText(parser, name));
                debug("Impression tracker url: " + vastModel.build().getImpressionTrackingUrl());
            } else if (name != null && name.equals(VAST_CREATIVES_TAG)) {
                readCreatives(parser);
            } else if (name != null && name.equals(VAST_ERROR_TAG)) {
                vastModel.errorUrl(readText(parser, name));
                debug("Error url: " + vastModel.build().getErrorUrl());
            } else {
                skip(parser);
            }
        }
    }

    /**
     * The element name is read before the event check, but it is used only for START_TAG events.
     */
    private void readLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_LINEAR_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            String name = parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (name != null && name.equals(VAST_DURATION_TAG)) {
                vastModel.duration(readText(parser, name));
                debug("Video duration: " + vastModel.build().getDuration());
            } else if (name != null && name.equals(VAST_TRACKINGEVENTS_TAG)) {
                ArrayList<Tracking> newTrackings = readTrackingEvents(parser);
                // A second TrackingEvents block in the same or a later Linear replaces the whole
                // list instead of merging with it.
                this.trackings = newTrackings;
                vastModel.trackings(this.trackings);
            } else if (name != null && name.equals(VAST_MEDIAFILES_TAG)) {
                readMediaFiles(parser);
            } else if (name != null && name.equals(VAST_VIDEOCLICKS_TAG)) {
                readVideoClicks(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Collects only video/mp4 entries; the list is passed to the builder even when it is empty,
     * which replaces any list set by an earlier MediaFiles.
     */
    private void readMediaFiles(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILES_TAG);

        List<VastMediaFile> mediaFiles = new ArrayList<VastMediaFile>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name != null && name.equals(VAST_MEDIAFILE_TAG)) {
                // The attributes must be read here, while the parser still sits on the start tag;
                // readText moves past it.
                parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILE_TAG);

                String type = parser.getAttributeValue(null, "type");
                String bitrateString = parser.getAttributeValue(null, "bitrate");
                String widthString = parser.getAttributeValue(null, "width");
                String heightString = parser.getAttributeValue(null, "height");

                // The pull parser has already decoded entities once; this second pass handles
                // escaped-twice URLs. Because "&amp;" is replaced first, "&amp;lt;" ends up as
                // "<".
                String url = this.readText(parser).replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll("&gt;", ">");

                if (type != null && "video/mp4".equals(type)) {
                    VastMediaFile.VastMediaFileBuilder mediaFile = new VastMediaFile.VastMediaFileBuilder();
                    mediaFile.setUrl(url);
                    // A missing attribute becomes 0. A non-integer value such as "1500.5" makes
                    // Integer.valueOf throw, which ends the whole parse in the constructor's
                    // catch.
                    mediaFile.setBitrate(bitrateString != null ? Integer.valueOf(bitrateString) : 0);
                    mediaFile.setWidth(widthString != null ? Integer.valueOf(widthString) : 0);
                    mediaFile.setHeight(heightString != null ? Integer.valueOf(heightString) : 0);

                    debug("MediaFile: " + mediaFile.toString());

                    mediaFiles.add(mediaFile.build());
                }
                // Non-mp4 entries still had their text consumed by readText, so this check holds
                // for every MediaFile.
                parser.require(XmlPullParser.END_TAG, null, VAST_MEDIAFILE_TAG);
            } else {
                skip(parser);
            }
        }
        vastModel.mediaFiles(mediaFiles);

    }

    /**
     * If the next event is text, it is returned trimmed and nextTag moves to the end tag. Example:
     * "<Duration> 00:00:30 </Duration>" gives "00:00:30". For an empty element next() is already
     * on the end tag, so "" is returned and the parser is left there.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        } else {
            debug("No text: " + parser.getName());
        }
        return result.trim();
    }

    /**
     * A blank tag name returns "" without moving the parser; otherwise the start and end tag
     * checks make sure exactly one simple text element was consumed.
     */
    private String readText(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        String s = "";
        if(StringUtils.isBlank(tagName)) return s;

        parser.require(XmlPullParser.START_TAG, null, tagName);
        s = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return s;
    }

    /**
     * Returns a fresh list each call; a Tracking element without an event or offset attribute
     * passes null through to TrackingEventsType.convert or the builder.
     */
    private ArrayList<Tracking> readTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_TRACKINGEVENTS_TAG);

        ArrayList<Tracking> track = new ArrayList<Tracking>();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name != null && name.equals(VAST_TRACKING_TAG)) {

                String eventName = parser.getAttributeValue(null, "event");
                String offset = parser.getAttributeValue(null, "offset");

                debug("tracking event : " + eventName);

                parser.require(XmlPullParser.START_TAG, null, VAST_TRACKING_TAG);

                Tracking.Builder builder = new Tracking.Builder();
                // The attributes were captured beforehand because readText advances past the start
                // tag to the closing Tracking tag.
                builder.event(TrackingEventsType.convert(eventName))
                        .url(readText(parser))
                		.offset(offset);

                Tracking tracking = builder.build();

                track.add(tracking);

                debug("Added VAST tracking " + "\"" + tracking.toString() + "\"");

                // Confirms that the tracking URL was plain text with no nested elements.
                parser.require(XmlPullParser.END_TAG, null, VAST_TRACKING_TAG);

            } else {
                skip(parser);
            }
        }

        return track;
    }

    private void readVAST(String vastXml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, getName returns the raw qualified name, so a prefixed tag such as
        // "v:Ad" would not match the plain tag constants.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(vastXml));
        // nextTag skips leading whitespace to the root start tag; require then throws for any root
        // other than VAST, before the builder exists.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, VastXmlParser.VAST_START_TAG);

        // Created only after the root check, which is why parse() can tell a rejected document
        // apart from an empty VAST.
        vastModel = new VastModel.Builder();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(VAST_AD_TAG)) {
            	// With several Ad elements, the id and every other field end up holding the last
            	// Ad's values.
            	vastModel.id(parser.getAttributeValue(null, "id"));
                readAd(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Repeated ClickThrough or ClickTracking elements overwrite one another; only the last of each
     * is kept.
     */
    private void readVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_VIDEOCLICKS_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name != null && name.equals(VAST_CLICKTHROUGH_TAG)) {
                vastModel.clickThroughUrl(readText(parser, name));
                debug("Video clickthrough url: " + vastModel.build().getClickThroughUrl());
            } else if (name != null && name.equals(VAST_CLICKTRACKING_TAG)) {
                vastModel.clickTrackingUrl(readText(parser, name));
                debug("Video clicktracking url: " + vastModel.build().getClickTrackingUrl());
            } else {
                skip(parser);
            }
        }
    }

    /**
     * A wrapper's Creatives follow the same path as inline ones. The wrapped tag URI is recorded,
     * but no further document is fetched here.
     */
    private void readWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_WRAPPER_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name != null && name.equals(VAST_IMPRESSION_TAG)) {
                vastModel.impressionTrackingUrl(readText(parser, name));
                debug("Impression tracker url: " + vastModel.build().getImpressionTrackingUrl());
            } else if (name != null && name.equals(VAST_CREATIVES_TAG)) {
                readCreatives(parser);
            } else if (name != null && name.equals(VAST_ADTAGURI_TAG)) {
                getWrappedVast(parser);
            } else {
                skip(parser);
            }
        }
    }

    private void readNonLinearAds(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, VAST_NONLINEAR_ADS_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {

            String name = parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (name != null && name.equals(VAST_NONLINEAR_TAG)) {
                readNonLinear(parser);
            } else if (name != null && name.equals(VAST_TRACKINGEVENTS_TAG)) {
                readTrackingEvents(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Fields collect on a separate NonLinear object that is attached only after its end tag, so a
     * failure midway leaves the builder's previous nonLinear in place.
     */
    private void readNonLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_NONLINEAR_TAG);

        VastModel.NonLinear nonLinear = new VastModel.NonLinear();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (StringUtils.equals(name, VAST_HTML_RESOURCE)) {

                nonLinear.htmlResource(readText(parser, name));
            } else if (StringUtils.equals(name, VAST_IFRAME_RESOURCE)) {

                nonLinear.iframeResource(readText(parser, name));

            } else if (StringUtils.equals(name, VAST_STATIC_RESOURCE)) {

                // creativeType must be read before readText, since attributes are only available
                // while on the start tag.
                String type = parser.getAttributeValue(null, ATTR_CREATIVE_TYPE);
                nonLinear.creativeType(type);
                nonLinear.staticResource(readText(parser, name));

            } else if (StringUtils.equals(name, VAST_NONLINEAR_CLICKTHROUGH)) {

                nonLinear.clickThrough(readText(parser, name));

            } else if (StringUtils.equals(name, VAST_NONLINEAR_CLICKTRACKING)) {

                nonLinear.clickTracking(readText(parser, name));
            } else {
                skip(parser);
            }
        }

        // Each NonLinear read replaces the builder's previous one.
        vastModel.nonLinear(nonLinear);

    }

    // Skips the current element including all nested elements
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a START_TAG. Example: for <A><B/></A>, start B raises depth to 2, end B
        // lowers it to 1, and end A brings it to 0, leaving the parser on A's end tag.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
