/*
 * Drives the example screen end to end under Robolectric, with every HTTP request routed to
 * AdServerStub. The test plays the host: it finishes the page loads that Robolectric's WebView
 * leaves open and registers the video clips with its MediaPlayer. It then walks the slots in
 * order: banner, in-app browser, native ad, native video and video banner. After each step it
 * waits through TestHost.await for the request the stub should receive before going on. At the end
 * it destroys the Activity and prints every request the stub received.
 */
package com.kakao.adfit.example;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kakao.adfit.TestHost;
import com.kakao.adfit.ads.AdWebView;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.media.KakaoAdManager;
import com.kakao.adfit.ads.media.MediaAdView;
import com.kakao.adfit.ads.media.widget.MediaObserver;
import com.kakao.adfit.common.inappbrowser.activity.IABActivity;
import com.kakao.adfit.common.inappbrowser.widget.IABWebView;
import com.kakao.adfit.stub.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric against the stand-in ad server:
 * {@code mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false}.
 * It does the host's part only: the Activity lifecycle, the device ({@link TestHost}), and the
 * WebView page loads
 * that Robolectric's WebView does not finish by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The in-app browser on the clicked URL; the host reports the page's start and finish. */
    private static void showBrowser(Intent intent) {
        // setup() runs create, start and resume, and visible() attaches the window. The web view's
        // last loaded URL is the page the browser was asked to open.
        IABActivity browser = Robolectric.buildActivity(IABActivity.class, intent).setup().visible().get();
        IABWebView webView = browser.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Robolectric's WebView never calls its clients, so the page start, 100 percent progress
        // and finish are reported by hand, with the title views printed between them.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        System.out.println("[browser] loads " + url + ", title: "
                + ((TextView) browser.findViewById(R.id.text_for_load)).getText());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        System.out.println("[browser] loaded, title: " + ((TextView) browser.findViewById(R.id.text_for_title)).getText()
                + ", address: " + ((TextView) browser.findViewById(R.id.webview_navi_address)).getText());
        // The close button's effect is read back through isFinishing().
        browser.findViewById(R.id.webview_navi_close_button).performClick();
        System.out.println("[browser] closed: " + browser.isFinishing());
    }

    /**
     * Returns the text of the TextView with the given id under root; it throws a
     * ClassCastException if that view is not a TextView.
     */
    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }

    @Test
    public void run() throws Exception {
        AdServerStub stub = new AdServerStub();
        stub.routeAllHttpHere();
        TestHost.device(true);
        // Host's part: Robolectric's MediaPlayer plays only media registered with it.
        for (String clip : new String[] {"native-video", "video-banner"}) {
            // MediaInfo(8000, 0) gives each clip a duration of 8000 ms and no preparation delay. A
            // URL the SDK plays that is not registered here never prepares.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.adserver.example/video/" + clip + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo(8000, 0));
        }

        // setup().visible() runs onCreate, onStart and onResume and attaches the window, so all
        // four loads have started when get() returns.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup().visible();
        ExampleActivity activity = controller.get();

        // banner: the page the SDK loads into its web view is finished by the host
        ExampleActivity.ExampleBannerAdView banner = activity.bannerAdView;
        // The banner counts as loaded once its current web view exists and has received HTML
        // through loadDataWithBaseURL. Both can lag behind the ad request, hence the wait.
        TestHost.await(() -> banner.loadingWebView() != null
                && shadowOf(banner.loadingWebView()).getLastLoadDataWithBaseURL() != null);
        AdWebView bannerWebView = banner.loadingWebView();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(bannerWebView).getLastLoadDataWithBaseURL();
        System.out.println("[banner] shows HTML: " + page.data);
        // Calling onPageFinished with the page's base URL completes the load by hand; the wait
        // below then expects a /vimp request at the stub.
        shadowOf(bannerWebView).getWebViewClient().onPageFinished(bannerWebView, page.baseUrl);
        TestHost.await(() -> stub.requests().stream().anyMatch(r -> r.startsWith("GET /vimp")));

        // a tap on the banner's link
        System.out.println("[banner] tap on https://landing.adserver.example/banner");
        // A link tap arrives as shouldOverrideUrlLoading. The intent it leads to is read back from
        // the Activity's started activities, with the URL in the inAppBrowserUrl extra.
        shadowOf(bannerWebView).getWebViewClient().shouldOverrideUrlLoading(bannerWebView, "https://landing.adserver.example/banner");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        System.out.println("[browser] opened: " + browser.getComponent().getShortClassName()
                + " " + browser.getStringExtra("inAppBrowserUrl"));
        TestHost.await(() -> stub.requests().stream().anyMatch(r -> r.startsWith("GET /click")));
        showBrowser(browser);

        // native ad: what each view of the default layout shows
        TestHost.await(() -> stub.requests().stream().anyMatch(r -> r.startsWith("GET /viewable")));
        // The native views are read only after the stub has seen the /viewable request, so the ad
        // has been shown in them first.
        FrameLayout nativeAd = activity.nativeContainer;
        System.out.println("[native] title: " + text(nativeAd, R.id.adfit_title) + " | body: " + text(nativeAd, R.id.adfit_body)
                + " | call to action: " + text(nativeAd, R.id.adfit_call_to_action)
                + " | profile: " + text(nativeAd, R.id.adfit_profile_name));
        // The image size shows that a main image was set. If none was set, getDrawable() returns
        // null and the next line fails.
        Drawable image = ((MediaAdView) nativeAd.findViewById(R.id.adfit_media)).getMainImageView().getDrawable();
        System.out.println("[native] main image: " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
        System.out.println("[native] tap on the call to action");
        nativeAd.findViewById(R.id.adfit_call_to_action).performClick();
        System.out.println("[browser] opened: " + shadowOf(activity).getNextStartedActivity().getStringExtra("inAppBrowserUrl"));
        // The match includes ad=native so that the banner's earlier /click request does not
        // satisfy this wait.
        TestHost.await(() -> stub.requests().stream().anyMatch(r -> r.startsWith("GET /click?ad=native")));

        // native video: the app starts it once prepared; the video banner plays by itself on Wi-Fi
        KakaoAdManager nativeVideo = activity.nativeVideoAdManager;
        // playOrResume is called only once the player reports STATE_PREPARED; the registered 8000
        // ms clip must then reach STATE_COMPLETED.
        TestHost.await(() -> nativeVideo.getPlayerState() == MediaObserver.STATE_PREPARED);
        System.out.println("[native video] prepared, play");
        nativeVideo.playOrResume();
        TestHost.await(() -> nativeVideo.getPlayerState() == MediaObserver.STATE_COMPLETED);
        System.out.println("[native video] completed");
        // The test never starts the video banner; its completion shows up as the VAST complete
        // event that the stub receives.
        TestHost.await(() -> stub.requests().contains("GET /vast?ad=video-banner&event=complete"));
        System.out.println("[video banner] completed");

        // pause, stop and destroy run the Activity's release calls before the request list is
        // printed and the stub is stopped.
        controller.pause().stop().destroy();
        System.out.println("Requests the stand-in received:");
        for (String request : stub.requests()) {
            System.out.println("  " + request);
        }
        stub.stop();
    }
}
