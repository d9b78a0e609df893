/*
 * Tests that the JSON node classes fill a response object, including nested nodes and typed ad
 * lists, from a server answer. Each response is built with the ad class that its ads list should
 * hold, and importFromJson then fills the public fields. The native test uses the extended
 * response and the banner test uses the plain one.
 */
package com.kakao.adfit.common.json;

import com.kakao.adfit.ads.ba.BannerAd;
import com.kakao.adfit.ads.na.NativeAd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NodeTest {

    @Test
    public void nativeAnswerFillsNestedNodesAndAdList() throws Exception {
        AdResponseEx response = new AdResponseEx(NativeAd.class);
        // Here status is a plain string, and the mainImage height is given as the string "180".
        // The ad also carries an "unknown" key that matches no field.
        response.importFromJson(new JSONObject("{\"status\":\"OK\",\"id\":\"r1\","
                + "\"options\":{\"serverUrl\":\"http://s\",\"viewable\":{\"area\":50,\"time\":1000}},"
                + "\"events\":[{\"type\":\"rendered\",\"url\":\"http://t/r\"}],"
                + "\"ads\":[{\"title\":\"T\",\"body\":\"B\",\"callToAction\":\"Go\",\"landingUrl\":\"http://l\","
                + "\"mainImage\":{\"url\":\"http://i\",\"width\":320,\"height\":\"180\"},"
                + "\"events\":[{\"type\":\"click\",\"url\":\"http://t/c\"}],\"unknown\":1}]}"));

        assertEquals("OK", response.status);
        assertEquals(50, response.options.viewable.area);
        assertEquals("rendered", response.events.get(0).type);
        NativeAd ad = (NativeAd) response.ads.get(0);
        assertEquals("T", ad.title);
        assertEquals("Go", ad.callToAction);
        // The string "180" is read into an int field as 180.
        assertEquals(180, ad.mainImage.height);
        assertEquals("http://t/c", ad.events.get(0).url);
        // A field missing from the JSON stays null, and the unknown key causes no failure.
        assertNull(ad.vastTag);
    }

    @Test
    public void bannerAnswerGivesBannerAdInsideAdResponse() throws Exception {
        AdResponse response = new AdResponse(BannerAd.class);
        // In this format status is an object with a code and a message, and the ads sit under
        // impResponse rather than at the top level.
        response.importFromJson(new JSONObject("{\"status\":{\"code\":200,\"message\":\"ok\"},"
                + "\"impResponse\":{\"totalAds\":1,\"slot\":{\"size\":\"320x50\"},"
                + "\"ads\":[{\"html\":\"<b>ad</b>\",\"vimpUrl\":\"http://v\",\"_vimpOk\":false}]}}"));

        assertEquals(200, response.status.code);
        assertEquals("320x50", response.impResponse.slot.size);
        BannerAd ad = (BannerAd) response.impResponse.ads.get(0);
        assertEquals("<b>ad</b>", ad.html);
        assertEquals("http://v", ad.vimpUrl);
        assertTrue(response.impResponse.ads.size() == 1);
    }
}
