/*
 * Drives BannerAdView end to end against AdServerStub, which answers HTTP requests and records
 * each request line. Each test builds a visible Activity on a wifi device, places a banner in it,
 * and waits through TestHost for listener events or recorded requests instead of sleeping for
 * fixed times. Robolectric's WebView never finishes a page, so loadAndFinishPage fires
 * onPageFinished itself, and every test that needs a shown ad goes through it.
 */
package com.kakao.adfit.ads.ba;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.kakao.adfit.TestHost;
import com.kakao.adfit.ads.AdError;
import com.kakao.adfit.ads.AdWebView;
import com.kakao.adfit.common.inappbrowser.activity.IABActivity;
import com.kakao.adfit.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {

    private AdServerStub stub;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = new AdServerStub();
        // Routing and the device state are set before any banner exists, so the banner's first
        // request already sees both.
        stub.routeAllHttpHere();
        TestHost.device(true);
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private BannerAdView banner(String clientId) {
        BannerAdView banner = new BannerAdView(activity);
        // The banner is attached before loadAd, so loading starts with it already in a visible
        // window.
        activity.setContentView(banner);
        banner.setClientId(clientId);
        banner.setAdListener(TestHost.recording(events));
        banner.loadAd();
        return banner;
    }

    /** Host's part: Robolectric's WebView does not load, so the page load is finished here. */
    private AdWebView loadAndFinishPage(BannerAdView banner) throws Exception {
        // Waits until the web view at loadIndex exists and has received its HTML, so the page
        // finish fired below follows a real load call.
        TestHost.await(() -> banner.webViews[banner.loadIndex] != null
                && shadowOf(banner.webViews[banner.loadIndex]).getLastLoadDataWithBaseURL() != null);
        AdWebView webView = banner.webViews[banner.loadIndex];
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        // Loaded counts only once that same web view has become the active one.
        TestHost.await(() -> events.contains("loaded") && banner.getActiveView() == webView);
        return webView;
    }

    @Test
    public void loadsAdFromServerAndShowsItsHtml() throws Exception {
        ShadowBuild.setModel("Pixel 8+ & Co");
        BannerAdView banner = banner("banner-client");
        AdWebView webView = loadAndFinishPage(banner);

        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Banner ad from the stand-in"));
        assertEquals(View.VISIBLE, webView.getVisibility());
        String request = stub.requests().get(0);
        // The first recorded request must be the ad call; the request text doubles as the
        // assertion message, so a failure prints it.
        assertTrue(request, request.startsWith("GET /sdk/ad?") && request.contains("client=banner-client"));
        assertTrue(request, request.contains("sdkver=3.1.0"));
        // Each value is encoded once, so the server decodes it to the original.
        assertEquals("Pixel 8+ & Co", Uri.parse("http://stub" + request.substring(4)).getQueryParameter("dev"));
        assertEquals("[loaded]", events.toString());

        // The app's window goes to the background while the banner itself stays visible.
        webView.dispatchWindowVisibilityChanged(View.GONE);
        assertTrue(shadowOf(webView).wasOnPauseCalled());
    }

    @Test
    public void noAdHttpErrorAndBrokenAnswerFailWithTheirOwnCodes() throws Exception {
        banner("unknown-client");
        // Each failure is awaited before the next banner starts, so the events arrive in load
        // order.
        TestHost.await(() -> events.size() == 1);
        banner("broken-client");
        TestHost.await(() -> events.size() == 2);
        // The error status is set only after the first two answers, so only the third load meets
        // HTTP 500.
        stub.failWith(500);
        banner("banner-client");
        TestHost.await(() -> events.size() == 3);

        // An unknown client gets NO_AD and broken-client's answer gets INVALID_AD, while the error
        // status maps to HTTP_FAILED.
        assertEquals(TestHost.failed(AdError.NO_AD, AdError.INVALID_AD, AdError.HTTP_FAILED), events.toString());
    }

    @Test
    public void tappedLinkOpensBrowserReportsClickAndRequestsClickTracker() throws Exception {
        BannerAdView banner = banner("banner-client");
        AdWebView webView = loadAndFinishPage(banner);

        // Calling the client's URL hook directly stands for a tap on a link in the ad page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://landing.adserver.example/banner");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IABActivity.class.getName(), started.getComponent().getClassName());
        // The browser URL is the landing link with a b parameter added; the parameter's value is
        // not checked.
        assertTrue(started.getStringExtra("inAppBrowserUrl").startsWith("https://landing.adserver.example/banner?b="));
        TestHost.await(() -> stub.requests().contains("GET /click?ad=banner-1"));
        // The click callback follows loaded, with no other event between them.
        assertEquals("[loaded, clicked]", events.toString());
    }

    @Test
    public void bannerSeenLongEnoughRequestsViewableImpressionOnce() throws Exception {
        BannerAdView banner = banner("banner-client");
        loadAndFinishPage(banner);

        TestHost.await(() -> stub.requests().contains("GET /vimp?ad=banner-1"));
        // Four more seconds of looper time, one of them real, give a repeating visibility check
        // room to fire again; the count must still be one.
        TestHost.runFor(4000);
        assertEquals(1, stub.requests().stream().filter(r -> r.startsWith("GET /vimp")).count());
    }
}
