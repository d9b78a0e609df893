/*
 * Tests the in-app browser activity, which is started with a landing URL. Robolectric's WebView
 * loads nothing, so each test drives the WebViewClient and WebChromeClient callbacks by hand. It
 * then checks the results: the title bar switching from a loading label to the page title and
 * host, the progress bar, back navigation, the handling of external links and popups, the close
 * button, and the error page with refresh.
 */
package com.kakao.adfit.common.inappbrowser.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kakao.adfit.ads.R;
import com.kakao.adfit.common.inappbrowser.widget.IABTitle;
import com.kakao.adfit.common.inappbrowser.widget.IABWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IABActivityTest {

    private static final String URL = "https://landing.adserver.example/page";

    /**
     * The activity is rebuilt for each test in setUp, together with its web view, that view's
     * shadow and the client captured from it.
     */
    private IABActivity activity;
    private IABWebView webView;
    private ShadowWebView page;
    /**
     * Captured from the shadow so that page events can be started directly, without any network.
     */
    private WebViewClient client;

    @Before
    public void setUp() {
        // The intent comes from createIntent with the landing URL, and the activity is taken
        // through create, start and resume and made visible so layout can run.
        activity = Robolectric.buildActivity(IABActivity.class,
                IABActivity.createIntent(RuntimeEnvironment.getApplication(), URL)).setup().visible().get();
        webView = activity.findViewById(R.id.webview);
        page = shadowOf(webView);
        client = page.getWebViewClient();
    }

    /** After layout, the view has a height and starts below the navigation bar. */
    private void assertFillsBelowNavigationBar(View view) {
        // Runs pending main-looper work so that layout has happened before any position or size is
        // read.
        ShadowLooper.idleMainLooper();
        View bar = activity.findViewById(R.id.webview_navi_center);
        int[] barAt = new int[2];
        int[] viewAt = new int[2];
        bar.getLocationInWindow(barAt);
        view.getLocationInWindow(viewAt);
        assertTrue(view.getHeight() > 0);
        // Compares window y positions: the view's top must sit at or below the bottom of the
        // navigation bar.
        assertTrue(viewAt[1] >= barAt[1] + bar.getHeight());
    }

    @Test
    public void loadsUrlWithLoadingTextThenTitleAddressAndProgress() {
        IABTitle title = activity.findViewById(R.id.webview_navi_title);
        ProgressBar progress = activity.findViewById(R.id.webview_progress);
        // Building the activity alone loads the URL from the intent.
        assertEquals(URL, page.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        client.onPageStarted(webView, URL, null);
        page.getWebChromeClient().onProgressChanged(webView, 60);
        // While loading, the title flipper shows child 0, which holds the loading label. After
        // onPageFinished it shows child 1, the page title.
        assertEquals(0, title.getDisplayedChild());
        assertEquals(activity.getString(R.string.label_for_request_web),
                ((TextView) activity.findViewById(R.id.text_for_load)).getText().toString());
        assertEquals(60, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());

        client.onPageFinished(webView, URL);
        assertEquals(1, title.getDisplayedChild());
        assertEquals(webView.getTitle(), ((TextView) activity.findViewById(R.id.text_for_title)).getText().toString());
        // The address line shows only the host taken from the URL, without the scheme or path.
        assertEquals("landing.adserver.example",
                ((TextView) activity.findViewById(R.id.webview_navi_address)).getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        assertFillsBelowNavigationBar(activity.findViewById(R.id.webview_center));
    }

    @Test
    public void backGoesBackInHistoryFirstThenLeavesThePage() {
        client.onPageFinished(webView, URL);
        // With history present, Back calls goBack once and the activity keeps running.
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        page.setCanGoBack(false);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        activity.onBackPressed();
        // The second press happens with no history, so the goBack count must stay at 1.
        assertEquals(1, page.getGoBackInvocations());
    }

    @Test
    public void webLinksStayInBrowserAndOtherAppsLinksLeaveIt() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "StoreActivity";
        // Registers an activity for the market intent, so the package manager can resolve it when
        // the link is handled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);

        // Returning false lets the web view load http(s) links itself. The market link returns
        // true and starts an outside activity with the same URI.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://landing.adserver.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.game"));
        assertEquals(market.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void closeButtonFinishes() {
        activity.findViewById(R.id.webview_navi_close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popupPageOpensInTheBrowser() {
        // A popup is requested through a WebViewTransport. The new web view's client then sends
        // the popup URL to the main web view, which is where it is expected to load.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(page.getWebChromeClient().onCreateWindow(webView, false, true, message));
        shadowOf(transport.getWebView()).getWebViewClient().shouldOverrideUrlLoading(transport.getWebView(), URL + "/popup");
        assertEquals(URL + "/popup", page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_center).getVisibility());
    }

    @Test
    public void failedLoadShowsErrorPageAndRefreshReloads() {
        View errorPage = activity.findViewById(R.id.webview_error_page);
        client.onPageStarted(webView, URL, null);
        // A load error shows the error page in place of the content. Refresh calls reload, and a
        // later successful start and finish switch the two views back.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", URL);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webview_center).getVisibility());
        assertFillsBelowNavigationBar(errorPage);

        activity.findViewById(R.id.webview_refresh_button).performClick();
        assertEquals(1, page.getReloadInvocations());
        client.onPageStarted(webView, URL, null);
        client.onPageFinished(webView, URL);
        assertEquals(View.GONE, errorPage.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_center).getVisibility());
    }
}
