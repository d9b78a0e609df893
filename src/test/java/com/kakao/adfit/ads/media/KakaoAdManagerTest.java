/*
 * Exercises KakaoAdManager's native ad path: the app inflates the SDK's default native layout into
 * a container and hands that container to the manager, which fills the layout's views by id from
 * the server's answer. Tests wait on listener events and on the request lines the stub records, so
 * image downloads and trackers are observed without fixed delays. requested matches by prefix, so
 * a tracker request only has to start with the expected path and ad id.
 */
package com.kakao.adfit.ads.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.adfit.TestHost;
import com.kakao.adfit.ads.AdError;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.common.inappbrowser.activity.IABActivity;
import com.kakao.adfit.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KakaoAdManagerTest {

    private AdServerStub stub;
    private Activity activity;
    private FrameLayout container;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = new AdServerStub();
        stub.routeAllHttpHere();
        TestHost.device(true);
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        container = new FrameLayout(activity);
        // The container is the activity's content, so views inflated into it are on screen.
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** The app's own layout, built from the SDK's default native layout, in a container. */
    private KakaoAdManager load(String clientId) {
        // The inflated views become children of the container that is handed to the manager next.
        LayoutInflater.from(activity).inflate(R.layout.adfit_default_native_ad_layout, container, true);
        KakaoAdManager manager = new KakaoAdManager(container);
        manager.setClientId(clientId);
        manager.setAdListener(TestHost.recording(events));
        manager.loadAd();
        return manager;
    }

    private String text(int id) {
        // The lookup runs inside the container; after several loads, the first matching view in
        // the tree wins.
        return ((TextView) container.findViewById(id)).getText().toString();
    }

    private boolean requested(String prefix) {
        // Matches by prefix, since a tracker request may carry more query after the ad id.
        return stub.requests().stream().anyMatch(r -> r.startsWith(prefix));
    }

    @Test
    public void nativeAdFillsViewsAndRequestsTrackers() throws Exception {
        load("native-client");
        TestHost.await(() -> events.contains("loaded"));

        assertEquals("Stand-in native title", text(R.id.adfit_title));
        assertEquals("Body text of the stand-in native ad.", text(R.id.adfit_body));
        assertEquals("Install", text(R.id.adfit_call_to_action));
        assertEquals("Stand-in Studio", text(R.id.adfit_profile_name));
        MediaAdView media = container.findViewById(R.id.adfit_media);
        // Checks the decoded bitmap's width of 320 px, not only that some image was set.
        assertEquals(320, ((BitmapDrawable) media.getMainImageView().getDrawable()).getBitmap().getWidth());
        // The profile icon loads separately and may arrive after onAdLoaded, so it is awaited.
        TestHost.await(() -> ((ImageView) container.findViewById(R.id.adfit_profile_icon)).getDrawable() instanceof BitmapDrawable);
        assertTrue(stub.requests().get(0), stub.requests().get(0).startsWith("GET /sdk/native?")
                && stub.requests().get(0).contains("client=native-client"));
        // Downloaded and rendered trackers must both be requested for ad native-1; viewable comes
        // once the ad has been on screen.
        TestHost.await(() -> requested("GET /downloaded?ad=native-1") && requested("GET /rendered?ad=native-1"));
        TestHost.await(() -> requested("GET /viewable?ad=native-1"));
        // Trackers produce no listener callbacks, so loaded stays the only event.
        assertEquals("[loaded]", events.toString());
    }

    @Test
    public void noAdInvalidAdBrokenAnswerAndHttpErrorFail() throws Exception {
        load("unknown-client");
        TestHost.await(() -> events.size() == 1);
        // Each load adds another copy of the layout to the container, and each failure is awaited
        // before the next load starts.
        load("invalid-client");
        TestHost.await(() -> events.size() == 2);
        load("broken-client");
        TestHost.await(() -> events.size() == 3);
        // The error status is set after three answered requests, so only the last load sees 503.
        stub.failWith(503);
        load("native-client");
        TestHost.await(() -> events.size() == 4);

        // invalid-client and broken-client both map to INVALID_AD, and 503 maps to HTTP_FAILED
        // just as 500 does.
        assertEquals(TestHost.failed(AdError.NO_AD, AdError.INVALID_AD, AdError.INVALID_AD, AdError.HTTP_FAILED), events.toString());
    }

    @Test
    public void tapOpensLandingInBrowserReportsClickAndRequestsClickTracker() throws Exception {
        load("native-client");
        TestHost.await(() -> events.contains("loaded"));

        // A click on the call-to-action view opens the landing page.
        container.findViewById(R.id.adfit_call_to_action).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IABActivity.class.getName(), started.getComponent().getClassName());
        // The b parameter here begins with F, and only that prefix is asserted.
        assertTrue(started.getStringExtra("inAppBrowserUrl").startsWith("https://landing.adserver.example/native?b=F"));
        TestHost.await(() -> requested("GET /click?ad=native-1"));
        assertEquals("[loaded, clicked]", events.toString());
    }
}
