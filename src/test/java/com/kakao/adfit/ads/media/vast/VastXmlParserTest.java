/*
 * Tests that the VAST parser turns an XML ad answer into a model, checking its media file,
 * tracking URLs, error and impression URLs, click-through, duration and skip offset. Each test
 * builds a parser from a string and calls parse() once. It also covers three cases: an extra
 * element before the ad, a percentage skip offset, and documents that are not VAST.
 */
package com.kakao.adfit.ads.media.vast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class VastXmlParserTest {

    /**
     * One inline linear ad, with a 5 s skip offset, a 30 s duration and three tracking events. It
     * has two media files: a 1x1 webm and a 640x360 mp4. The tests expect only the mp4 to reach
     * the model.
     */
    static final String VAST = "<?xml version=\"1.0\"?><VAST version=\"3.0\"><Ad id=\"a1\"><InLine>"
            + "<Impression><![CDATA[http://t/imp]]></Impression><Error>http://t/err</Error>"
            + "<Creatives><Creative><Linear skipoffset=\"00:00:05\"><Duration>00:00:30</Duration>"
            + "<TrackingEvents><Tracking event=\"start\">http://t/start</Tracking>"
            + "<Tracking event=\"firstQuartile\">http://t/q1</Tracking>"
            + "<Tracking event=\"complete\">http://t/done</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://l/landing</ClickThrough></VideoClicks>"
            + "<MediaFiles><MediaFile type=\"video/webm\" width=\"1\" height=\"1\">http://m/a.webm</MediaFile>"
            + "<MediaFile type=\"video/mp4\" bitrate=\"500\" width=\"640\" height=\"360\">http://m/a.mp4?x=1&amp;amp;y=2</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    @Test
    public void vastDocumentGivesMediaTrackingsErrorDurationAndSkipOffset() {
        VastXmlParser parser = new VastXmlParser(VAST);
        VastModel model = parser.parse();

        assertFalse(parser.hasWrapper());
        assertEquals(1, model.getMediaFiles().size());
        VastMediaFile media = model.getMediaFiles().get(0);
        // In the XML, "&amp;amp;" decodes to "&amp;", yet the expected URL has a plain "&". So the
        // parser must unescape the text once more after XML decoding.
        assertEquals("http://m/a.mp4?x=1&y=2", media.getUrl());
        assertEquals(640, media.getWidth());
        assertEquals(500, media.getBitrate());
        assertEquals(3, model.getTrackings().size());
        // getTrackingByType gives a list of URLs for one event, and only the firstQuartile entry
        // matches here.
        assertEquals(Arrays.asList("http://t/q1"), model.getTrackingByType(TrackingEventsType.firstQuartile));
        assertEquals("http://t/err", model.getErrorUrl());
        assertEquals("http://t/imp", model.getImpressionTrackingUrl());
        assertEquals("http://l/landing", model.getClickThroughUrl());
        assertEquals("00:00:30", model.getDuration());
        // The skip offset "00:00:05" is read as 5 seconds.
        assertEquals(5, model.getSkipOffsetTime());
    }

    @Test
    public void elementBeforeTheAdIsPassedOver() {
        VastModel model = new VastXmlParser(VAST.replace("<Ad id", "<Error>http://t/no-ad</Error><Ad id")).parse();
        assertEquals("http://m/a.mp4?x=1&y=2", model.getMediaFiles().get(0).getUrl());
    }

    @Test
    public void percentSkipOffsetScalesTheDuration() {
        VastModel model = new VastXmlParser(VAST.replace("00:00:05", "25%")).parse();
        assertEquals(SkipOffset.FORMAT_PERCENTAGE, model.getSkipOffset().getFormat());
        // 25 % of the 30 s duration is 7.5 s, and the expected 7 shows the result is cut down to
        // whole seconds.
        assertEquals(7, model.getSkipOffsetTime());
    }

    @Test
    public void documentThatIsNotVastGivesNoModel() {
        // Both a non-VAST root and text that is not XML give null instead of a model.
        assertNull(new VastXmlParser("<html><body>not vast</body></html>").parse());
        assertNull(new VastXmlParser("not xml at all").parse());
        // An empty VAST root still gives a model, since getTrackings() is called on it directly,
        // and either null or an empty list is accepted.
        List<Tracking> none = new VastXmlParser("<VAST version=\"3.0\"></VAST>").parse().getTrackings();
        assertEquals(0, none == null ? 0 : none.size());
    }
}
