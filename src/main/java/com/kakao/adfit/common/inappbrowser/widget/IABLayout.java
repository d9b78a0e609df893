/*
 * Wraps a WebView with a progress bar, an error page, a navigation bar inflated on demand and a
 * fullscreen container, and reports close requests to a CommonWebViewListener. init inflates these
 * views and installs three handlers: a WebViewClient that stops the web view from loading URLs an
 * installed app can resolve, switches between the page area (centerView) and the error view, and
 * clears history after a blank reset; a WebChromeClient that moves fullscreen video into
 * fullscreenContainer and redirects popup windows into the main web view; and a download listener
 * that hands files to an external viewer. The flags errorShown, customViewShown and
 * clearHistoryPending connect these callbacks with goBack, hideCustomViewIfShown and
 * loadBlankPage. destroy is meant to be the last call, since it nulls webView.
 */
package com.kakao.adfit.common.inappbrowser.widget;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.kakao.adfit.ads.AdLog;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.common.util.IntentUtils;
import com.kakao.adfit.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 인앱 브라우저의 컨트롤러가 포함된 레이아웃
 */
public class IABLayout extends FrameLayout implements View.OnClickListener, View.OnTouchListener
{
    /**
     * Implemented by the host screen; close() forwards to onClose.
     */
    public interface CommonWebViewListener
    {

        public abstract void onClose();
        public abstract void onOpenIntent(Intent intent);
    }

    private Context context;
    private CommonWebViewListener listener;

    private IABWebView webView;

    private WebChromeClient chromeClient;
    private ProgressBar progressBar;
    private View centerView;

    private View errorView;
    /**
     * Set by onReceivedError and cleared by the next onPageStarted; while true, navigateBack
     * closes the browser instead of going back.
     */
    private boolean errorShown;
    private IABNavigation navigationBar;
    private FrameLayout fullscreenContainer;
    private View customView;
    private boolean customViewShown;

    /**
     * Set by loadBlankPage; onPageFinished clears history for every finished page until a page
     * other than about:blank finishes.
     */
    private boolean clearHistoryPending = false;

    public IABLayout(Context context)
    {
        super(context);
        init(context, null);
    }

    public IABLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public IABLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setCommonWebViewListener(CommonWebViewListener listener)
    {
        this.listener = listener;
    }

    public void initNavigation()
    {
        // navigationBar stays null until this runs, so every callback that uses it checks for null
        // first.
        if (navigationBar != null)
            return;

        navigationBar = new IABNavigation();
        navigationBar.inflate(context, this, (ViewStub) findViewById(R.id.controller_stub));

        navigationBar.setCloseListener(new IABNavigation.OnCloseListener() {
            @Override
            public void onClose()
            {
                close();
            }
        });
    }

    private boolean preProcessUri(String url)
    {
        boolean result;

        // A true result makes shouldOverrideUrlLoading return true, so the web view does not load
        // that URL itself.
        if(canHandleUri(context, url))
        {
            result = true;
            AdLog.log("IABLayout", "preProcessUri =  true");
        }
        else
        {
            result = false;
            AdLog.log("IABLayout", "preProcessUri =  false");
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void init(Context context, AttributeSet attrs)
    {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View webViewContainer = inflater.inflate(R.layout.adfit_webview_layout, this, true);

        this.fullscreenContainer = (FrameLayout) webViewContainer.findViewById(R.id.fullscreen_view);
        this.webView = (IABWebView) webViewContainer.findViewById(R.id.webview);
        // Runs before the two settings below so they are applied on top; allowing JavaScript to
        // open windows and multiple windows is what routes window.open to onCreateWindow.
        this.webView.applySettings();
        this.centerView = webViewContainer.findViewById(R.id.webview_center);

        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        this.progressBar = (ProgressBar) webViewContainer.findViewById(R.id.webview_progress);
        this.errorView = webViewContainer.findViewById(R.id.webview_error_page);

        webView.setHorizontalScrollBarEnabled(false);

        this.webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
            {

                super.doUpdateVisitedHistory(view, url, isReload);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                AdLog.log("IABLAyout", "url = " + url);

                if (webView != null)
                {
                    if (preProcessUri(url))
                    {
                        return true;
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);

                // Leaving a previous error state brings the page area back and hides the error
                // page.
                if (IABLayout.this.errorShown && IABLayout.this.centerView != null)
                {
                    if (IABLayout.this.errorView != null)
                    {
                        IABLayout.this.centerView.setVisibility(View.VISIBLE);
                        IABLayout.this.errorView.setVisibility(View.GONE);
                    }
                }
                IABLayout.this.errorShown = false;
                if (navigationBar != null)
                {
                    IABLayout.this.navigationBar.reset();
                }
                // Each page start shows the bar from 0; onProgressChanged advances it and
                // onPageFinished hides it.
                IABLayout.this.progressBar.setProgress(0);
                IABLayout.this.progressBar.setVisibility(View.VISIBLE);

            }

            @Override
            public void onPageFinished(WebView webView, String url)
            {
                try
                {
                    // After loadBlankPage, the about:blank page clears history but keeps the flag;
                    // the next real page clears history again and drops the flag, so back can
                    // reach neither the blank page nor the URL loaded before it.
                    if (IABLayout.this.clearHistoryPending && webView != null)
                    {
                        if (!"about:blank".equalsIgnoreCase(url))
                        {
                            IABLayout.this.clearHistoryPending = false;
                        }
                        webView.clearHistory();
                    }
                    super.onPageFinished(webView, url);

                    if (IABLayout.this.navigationBar != null)
                    {
                        IABLayout.this.navigationBar.update(webView, url);
                    }
                    if (IABLayout.this.progressBar != null)
                        IABLayout.this.progressBar.setVisibility(View.GONE);
                    // The page area is restored only if no error arrived between page start and
                    // finish.
                    if (IABLayout.this.errorShown == false && IABLayout.this.centerView != null && IABLayout.this.errorView != null)
                    {
                        IABLayout.this.centerView.setVisibility(View.VISIBLE);
                        IABLayout.this.errorView.setVisibility(View.GONE);
                    }
                }catch(Throwable e)
                {
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {

                try
                {
                    // -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME. Such a URL is opened in an
                    // external app when one resolves it; the browser then goes back or closes, and
                    // no error page is shown.
                    if (errorCode == -10)
                    {
                        AdLog.log(IABLayout.class.getSimpleName(), "onReceivedError : " + description+", "+failingUrl);

                        // This one URL that has only a scheme gets a "main" path before it is
                        // launched.
                        if(failingUrl.equals("kakaotalk://"))
                            failingUrl = "kakaotalk://main";

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl));

                        if (IntentUtils.canResolveIntent(context, intent))
                        {
                            view.getContext().startActivity(intent);
                            if (canGoBack())
                            {
                                IABLayout.this.goBack();
                            }
                            else
                            {
                                IABLayout.this.close();
                            }
                            return;
                        }
                    }
                }catch(Exception e)
                {
                }

                // Any other error, or an unsupported scheme that no app resolves, marks the error
                // state; the views are switched only once the navigation bar exists.
                IABLayout.this.errorShown = true;
                if (IABLayout.this.navigationBar != null)
                {
                    IABLayout.this.navigationBar.setCenterVisibility(View.INVISIBLE);
                    IABLayout.this.centerView.setVisibility(View.GONE);
                    IABLayout.this.errorView.setVisibility(View.VISIBLE);
                    IABLayout.this.progressBar.setVisibility(View.GONE);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });


        this.customViewShown = false;
        this.chromeClient = new WebChromeClient()
        {
            // Held from onShowCustomView until onHideCustomView reports the view as hidden.
            private CustomViewCallback customViewCallback;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback)
            {
                // The flag lets back presses and onPause hide the fullscreen view through
                // hideCustomViewIfShown and hideCustomView.
                IABLayout.this.customViewShown = true;
                IABLayout.this.fullscreenContainer.addView(view);
                IABLayout.this.customView = view;
                IABLayout.this.fullscreenContainer.setVisibility(View.VISIBLE);
                IABLayout.this.fullscreenContainer.bringToFront();
                this.customViewCallback = callback;
            }

            @Override
            public void onHideCustomView()
            {
                try
                {
                    // The flag makes a second hide a no-op; a missing view or callback ends in the
                    // swallowed exception below.
                    if (IABLayout.this.customViewShown)
                    {
                        IABLayout.this.customViewShown = false;
                        IABLayout.this.customView.setVisibility(View.GONE);
                        IABLayout.this.fullscreenContainer.removeView(IABLayout.this.customView);
                        IABLayout.this.customView = null;
                        IABLayout.this.fullscreenContainer.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        {
                            this.customViewCallback.onCustomViewHidden();
                            this.customViewCallback = null;
                        }
                        else
                        {
                            this.customViewCallback.onCustomViewHidden();
                        }
                    }
                }
                catch (IllegalStateException | NullPointerException e)
                {
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                if (IABLayout.this.progressBar != null)
                    IABLayout.this.progressBar.setProgress(newProgress);
            }

            // The popup gets a web view that is never shown: its first navigation is redirected
            // into the main webView and then cancelled by returning true.
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                // The popup gets a web view of its own that hands its page to this browser's one.
                WebView popup = new WebView(view.getContext());
                popup.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popupView, String url)
                    {
                        webView.loadUrl(url);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                // Sending the message completes window creation, and returning true tells WebView
                // that a window was supplied.
                resultMsg.sendToTarget();
                return true;
            }
        };
        this.webView.setWebChromeClient(this.chromeClient);
        this.webView.setDownloadListener(new DownloadListener()
        {
            /**
             * Detects a file download.
             *
             * @see android.webkit.DownloadListener#onDownloadStart(java.lang.String, java.lang.String, java.lang.String, java.lang.String, long)
             */
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                try
                {
                    // Downloads leave the browser as an ACTION_VIEW intent; when no app can open
                    // the URL, the download is dropped.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    // its OK
                }
            }
        });
        webViewContainer.findViewById(R.id.webview_refresh_button).setOnClickListener(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public void hideCustomView()
    {
        // Called from the activity's onPause so fullscreen video does not remain while the
        // activity is paused.
        if (chromeClient != null && customViewShown)
        {
            chromeClient.onHideCustomView();
        }
    }

    public void onResume()
    {
    }

    /**
     * 사용이 완료된 뷰를 종료한다.
     */
    public void destroy()
    {
        // Nulling chromeClient first turns hideCustomView and hideCustomViewIfShown into no-ops,
        // and nulling listener keeps a late close from reaching the host.
        this.chromeClient = null;
        this.listener = null;
        this.removeAllViews();

        // 웹뷰도 마찬가지로 제거한다.
        this.destroyWebView(this.webView);

        if (this.webView != null)
        {
            this.webView = null;
        }

        System.gc();
    }

    private void destroyWebView(WebView webView)
    {
        if (webView == null)
            return;

        // Clients are detached before stopLoading and the about:blank load, so teardown does not
        // trigger callbacks into this layout.
        webView.destroyDrawingCache();
        webView.setDownloadListener(null);
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.setDownloadListener(null);
        webView.setOnLongClickListener(null);

        webView.stopLoading();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.removeAllViews();
        webView.clearHistory();

        webView.clearFormData();
        webView.clearSslPreferences();
        webView.clearDisappearingChildren();
        webView.clearFocus();

        webView.clearMatches();
        webView.freeMemory();
        webView.destroy();
    }

    /**
     * 웹뷰에서 히스토리를 백업하며 돌아가는 동작을 막는다.
     */
    public void loadBlankPage()
    {
        if (this.webView != null)
        {
            // The flag is set before loading so that onPageFinished for about:blank already sees
            // it.
            this.clearHistoryPending = true;
            this.webView.loadUrl("about:blank");
        }
    }

    public boolean canGoBack()
    {
        // Returns false while the error page is shown (centerView is gone), so the activity's back
        // press closes the screen instead of going back.
        return this.webView != null && this.centerView.getVisibility() == View.VISIBLE && this.webView.canGoBack();
    }

    public void goBack()
    {
        navigateBack(false);
    }

    private void navigateBack(boolean byTouch)
    {
        Map<String, String> customEventProperties = new HashMap<>();
        customEventProperties.put("b", byTouch ? "s" : "d");



        // In the error state back closes the browser instead of returning to the failed page's
        // history.
        if (this.errorShown)
        {
            this.close();
        }
        else if (this.webView != null && this.centerView.getVisibility() == View.VISIBLE)
        {
            this.webView.goBack();
        }
    }

    /**
     * 현재 전체 화면 상태를 해제한다.
     *
     * @return 전체 화면을 해제한 경우 true, 아닌 경우 false
     */
    public boolean hideCustomViewIfShown()
    {
        if (this.chromeClient != null && this.customViewShown)
        {
            this.chromeClient.onHideCustomView();
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        return false;
    }

    @Override
    public void onClick(View v)
    {
        // A null view gives id 0, which matches no button.
        int rid = (v != null) ? v.getId() : 0;

        if (rid == R.id.webview_refresh_button)
        {
            // refresh
            webView.reload();
        }
    }

    /**
     * 지정된 페이지를 오픈한다. 브라우저가 최상단에 포함되어 있음을 알린다.
     *
     * @param url 컨텐츠 페이지
     */
    public void loadUrl(String url, Map<String, String> headers)
    {
        // Blank URLs are ignored without changing visibility.
        if (StringUtils.isBlank(url))
            return;

        if (headers == null)
            headers = new HashMap<>();

        // clearHistory is always true here, so loadUrlInternal always loads the URL and makes the
        // layout visible.
        loadUrlInternal(true, url, headers, true);
    }

    private void loadUrlInternal(boolean clearHistory, String url, Map<String, String> headers, boolean isRootWebView)
    {
        if (clearHistory)
        {
            if (webView != null)
                webView.loadUrl(url, headers);

            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 인앱 화면을 종료한다.
     */
    public void close()
    {
        // Loading stops before the listener is told; in IABActivity onClose finishes the activity.
        if (webView != null)
            webView.stopLoading();

        if (listener != null)
            listener.onClose();
    }

    /**
     * 현재 로딩 중인 작업을 중단한다.
     */
    public void stopLoading()
    {
        if (this.webView != null)
        {
            this.webView.stopLoading();
        }
    }

    private boolean canHandleUri(Context context, String uriString) {

        try {
            Uri.parse(uriString);

            // The three IntentUtils checks are tried in order (scheme, package, action) and the
            // first success returns true; any exception gives false.
            if (IntentUtils.canResolveUriScheme(context, uriString)) {
                return true;
            } else if (IntentUtils.canResolveUriPackage(context, uriString)) {
                return true;
            } else if (IntentUtils.canResolveUriAction(context, uriString)) {

                return true;
            }

        } catch (Exception e) {
            //do nothing
        }

        return false;
    }

    public String getTitle() {
        return webView.getTitle();
    }
}
