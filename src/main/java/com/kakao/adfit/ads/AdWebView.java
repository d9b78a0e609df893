package com.kakao.adfit.ads;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.kakao.adfit.common.report.MobileReportLibrary;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.RootingCheckFactory;
import com.kakao.adfit.common.util.ReflectionUtils;
import com.kakao.adfit.common.inappbrowser.activity.IABActivity;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 광고를 담는 WebView 이다.
 */
public class AdWebView extends WebView {
    /** 클래스 이름 */
    private static final String LOG_TAG = AdWebView.class.getSimpleName();

    /** Progress Dialog 표시 유무 */
    private boolean showProgressDialog;

    /** Page 로딩 여부 */
    private AtomicBoolean pageLoaded = new AtomicBoolean(false);

    /**
     * 광고 로딩 이벤트
     */
    public interface ReadyListener {
        /**
         * 광고 로딩 시 호출됨
         */
        void onLoaded();
    }

    /**
     * 광고 열림 이벤트
     */
    public interface OpenListener {
        /**
         * 광고 클릭 시 호출됨
         */
        void onClicked();
    }

    /**
     * 광고 오류 이벤트
     */
    public interface ErrorListener {
        /**
         * 광고 오류 발생 시 호출됨
         */
        void onError();
    }

    /**
     * 광고 로딩, 열림, 오류 이벤트 담을 콜백들
     */
    static class Listeners {
        private ReadyListener readyListener;
        private OpenListener openListener;
        private ErrorListener errorListener;
    }

    private Listeners listeners = new Listeners();

    /**
     * 페이지 로딩 완료 시 실행되는 이벤트 반환
     * @return 광고 로딩 이벤트
     */
    public ReadyListener getOnReadyListener() {
        return listeners.readyListener;
    }

    /**
     * 광고 로딩 이벤트 설정
     * @param listener 광고 로딩 이벤트
     */
    public void setOnReadyListener(ReadyListener listener) {
        listeners.readyListener = listener;
    }

    /**
     * 광고 클릭 시 shouldOverrideUrlLoading 함수에서 링크 클릭 시 호출 되는 이벤트 반환
     * @return 광고 열림 이벤트
     */
    public OpenListener getOnOpenListener() {
        return listeners.openListener;
    }

    /**
     * 광고 열림 이벤트 설정
     * @param listener 광고 열림 이벤트
     */
    public void setOnOpenListener(OpenListener listener) {
        listeners.openListener = listener;
    }

    /**
     * 광고 로딩 시간 초과 시 실행되는 이벤트 반환
     * @return 광고 오류 이벤트
     */
    public ErrorListener getOnErrorListener() {
        return listeners.errorListener;
    }

    /**
     * 광고 오류 이벤트 설정
     * @param listener 광고 오류 이벤트
     */
    public void setOnErrorListener(ErrorListener listener) {
        listeners.errorListener = listener;
    }

    /**
     * AdWebView 생성자
     *
     * @param context Context
     */
    public AdWebView(Context context) {
        this(context, false);
    }

    /**
     * AdWebView 생성자
     *
     * @param context            Context
     * @param showProgressDialog 페이지 로딩 중 프로그래스 다이얼로그 표시 여부
     */
    public AdWebView(Context context, boolean showProgressDialog) {
        // 두번째 파라미터는 AttributeSet 이다.
        super(context, null, -1);

        // Setup failures are reported, not thrown, so construction always succeeds, possibly
        // leaving the view only partly configured.
        try {
            setupWebView(context, showProgressDialog);
        } catch (Exception e) {
            MobileReportLibrary.getInstance().sendCrashReport(e);
        }
    }

    /**
     * WebView 의 Overscroll 효과를 끈다.
     *
     * @param webview : 광고 webview
     */
    private static void disableOverScroll(WebView webview) {
        Class<?> webviewClass = webview.getClass();
        try {
            // getField also finds the public constant inherited from View. Any reflection failure
            // leaves the default overscroll mode in place.
            int overScrollNever = (Integer) webviewClass.getField("OVER_SCROLL_NEVER").get(webview);
            Method setOverScrollMode = ReflectionUtils.getMethod(webviewClass, "setOverScrollMode", int.class);
            if (setOverScrollMode != null) {
                ReflectionUtils.invoke(webview, setOverScrollMode, overScrollNever);
            }
        } catch (Exception e) {
            // swallow
        }
    }

    /**
     * 광고 webview를 소프트웨어 레이어 설정
     *
     * @param aw : 광고 webview
     */
    private static void enableSoftwareLayer(AdWebView aw) {
        try {
            // A null Paint is passed. This is called only below API 16, and failures are
            // swallowed, leaving the layer type unchanged.
            Method setLayerType = ReflectionUtils.getMethod(WebView.class, "setLayerType", int.class, Paint.class);
            if (setLayerType != null) {
                ReflectionUtils.invoke(aw, setLayerType, View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            // swallow
        }
    }

    /**
     * Page 로딩 완료 여부 구하기
     * @return pageLoaded
     */
    private boolean getPageLoaded() {
        return pageLoaded.get();
    }

    /**
     * Page 로딩 완료 여부 설정
     * @param load 로딩 완료 여부
     */
    private void setPageLoaded(boolean load) {
        // The previous value is discarded, so this behaves as set().
        pageLoaded.getAndSet(load);
    }

    /**
     * javascript 주입 메소드
     * @param js 실행할 자바스크립트 코드 ("javascript:" 접두어 제외)
     */
    public void injectJavaScript(String js) {
        final String u = "javascript:" + js;
        if (!URLUtil.isJavaScriptUrl(u)) {
            return;
        }

        try {
            // Scripts injected before the first onPageFinished are discarded, not deferred.
            if (getPageLoaded()) {
                AdLog.log(LOG_TAG, "[InjectJavaScript] " + js);
                super.loadUrl(u);
            }
        } catch (Exception e) {
            AdLog.logWithException(LOG_TAG, e.toString(), e);
        }
    }

    /**********************************************************
     * Functions that configurate AdWebView
     */

    /**
     * 광고 webview 설정
     *
     * @param ctx : 광고가 나오는 context
     * @param showProgressDialog : 페이지 로딩 중 프로그래스 다이얼로그 표시 여부
     */
    protected void setupWebView(Context ctx, boolean showProgressDialog) {
        setFocusable(false);
        setFocusableInTouchMode(true);
        setBackgroundColor(android.graphics.Color.TRANSPARENT);

        WebSettings webSettings = getSettings();

        // js 실행 허용 여부
        webSettings.setJavaScriptEnabled(true);
        // User Agent 추가
        webSettings.setUserAgentString(DeviceUtils.getUserAgent(ctx));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setDomStorageEnabled(true); // DOM Storage 를 사용하려면 true, (local, session storage 를 사용하려면 필요하다)
        }
        webSettings.setSupportMultipleWindows(false); // 멀티 윈도우 (target = _blank) 를 지원할지에 대한 여부. 해당 값이 true 일 경우 javascript 의 window.open() 함수를 override 한다
        webSettings.setSavePassword(false); // WebView 에서 패스워드 저장 기능을 사용할 지에 대한 설정
        webSettings.setDefaultTextEncodingName("utf-8"); // 텍스트 인코딩 설정 (웹서버가 정의한 인코딩이 우선함)
        webSettings.setLoadsImagesAutomatically(true); // 자동으로 이미지 로딩을 허용할지에 대한 여부, 기본값은 true 이다
        webSettings.setBuiltInZoomControls(false); // WebView 의 화면 확대/축소 사용 가능 여부. false 일 경우 화면 확대/축소를 사용할 수 없다.
        webSettings.setSupportZoom(false); // 줌 지원 여부
        webSettings.setAllowFileAccess(true); // 파일 접근 허용 여부
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false); // file URL 에서 실행된 js 의 다른 file URL 접근 허용 여부
            webSettings.setAllowUniversalAccessFromFileURLs(false); // file URL 에서 실행된 js 의 모든 origin 접근 허용 여부
        }

        setVerticalScrollBarEnabled(false); // 세로 스크롤 스크롤바가 출력 가능 하도록 (false 면 스크롤 가능하되 스크롤 바가 안 보입니다.)
        setHorizontalScrollBarEnabled(false); // 가로 스크롤바 표시 여부 (false 면 스크롤 바가 안 보입니다.)

        // 기존 Cache 사용 여부
        setCache(AdCommon.isUseAdCache());

        // WebView overscroll 효과 비활성
        AdLog.log(LOG_TAG, "Disable WebView Overscroll");
        disableOverScroll(this);

        // WebView 하드웨어 가속 비활성
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            enableSoftwareLayer(this);
        }

        // Touch 이벤트 listener를 붙여주어 webview를 focus 시켜 줌
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                // Returning false lets the WebView still handle the touch. This listener only
                // moves focus.
                return false;
            }
        });

        AdWebViewClient adWebViewClient = new AdWebViewClient();

        // JavaScript 실행 시 화면을 Custom 하게 정의 : alert() 등
        setWebViewClient(adWebViewClient);
        // chromeClient is a field initializer, so it is already assigned when setupWebView runs
        // from the constructor body after super().
        setWebChromeClient(chromeClient);

        this.showProgressDialog = showProgressDialog;
    }

    /**
     * WebView Client setting
     */
    private class AdWebViewClient extends WebViewClient {
        /**
         * 30000 ms is 30 seconds for each page start before onError is posted.
         */
        protected static final long TIMEOUT_MS = 30000;
        AtomicBoolean loadPending = null;
        Thread loadCheckThread = null;
        ProgressDialog progressDialog = null;

        public AdWebViewClient() {
            loadPending = new AtomicBoolean(true);
        }

        /**
         * When a page starts to load.
         * @param view webView
         * @param url new page’s url
         * @param favicon new page’s favicon or null if unavailable
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            final AdWebView webView;
            if (view instanceof AdWebView) {
                webView = (AdWebView) view;
            } else {
                webView = null;
            }

            try {
                // Each page start stops the previous watchdog, so only the latest load is timed.
                // This runs before the null check, so a non-AdWebView view also stops the old
                // thread.
                cancelLoadCheck();
                if (webView == null) {
                    // Returning here skips super.onPageStarted as well.
                    return;
                }
                loadPending.set(true);

                loadCheckThread = new Thread("CheckIfContentDelayLoading") {

                    @Override
                    public void run() {
                        long start = System.currentTimeMillis();
                        try {
                            AdLog.log(LOG_TAG, "++++++++++++++++++++ Contents Loading ++++++++++++++++++++");

                            Thread.sleep(TIMEOUT_MS);
                        } catch (InterruptedException e) {
                            AdLog.log(LOG_TAG, "++++++++++++++++++++ Thread has been interrupted ++++++++++++++++++++");
                            // sleep 중 인터럽트되면 플래그가 지워지므로 아래 검사를 위해 다시 설정한다.
                            Thread.currentThread().interrupt();
                        }

                        // Thread.interrupted() both reads and clears the flag. It is true only
                        // when the sleep was cut short by cancelLoadCheck, since the catch block
                        // restores the flag. Otherwise the full TIMEOUT_MS has passed and
                        // loadPending decides the outcome.
                        if (Thread.interrupted()) {
                            AdLog.log(LOG_TAG, "" + (System.currentTimeMillis() - start) + " Millis");
                        } else {
                            AdLog.log(LOG_TAG, "" + (System.currentTimeMillis() - start) + " Millis");
                            // loadPending is set to true at each page start and cleared when the
                            // page finishes or fails. The error listener fires only if no page
                            // finished or failed before this watchdog woke.
                            if (loadPending.get()) {
                                AdLog.log(LOG_TAG, "++++++++++++++++++++ Thread timeout ++++++++++++++++++++");
                                // The watchdog runs off the main thread, so the error listener is
                                // posted to the main looper and runs where UI work is allowed.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (webView.getOnErrorListener() != null) {
                                            webView.getOnErrorListener().onError();
                                        }
                                    }
                                });
                            } else {
                                AdLog.log(LOG_TAG, "++++++++++++++++++++ Success Loading ++++++++++++++++++++");
                            }
                        }
                    }
                };
                loadCheckThread.start();

                if (showProgressDialog) {
                    // The dialog needs a context that can host a window, and cancelling it stops
                    // the page load. A dialog of an earlier start is closed first.
                    dismissProgressDialog();
                    progressDialog = ProgressDialog.show(webView.getContext(), "", "페이지를 불러오고 있습니다.\n잠시만 기다려주세요.", false);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AdLog.log(LOG_TAG, "Close window before expandable ad loaded");
                            try {
                                webView.stopLoading();
                            } catch (Exception e) {
                                MobileReportLibrary.getInstance().sendCrashReport(e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                AdLog.logWithException(LOG_TAG, e.toString(), e);
                MobileReportLibrary.getInstance().sendCrashReport(e);
            }
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Loaded resource logging method.
         * @param view    The webview loading the resource.
         * @param url     The URI of the loaded resource.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            AdLog.log(LOG_TAG, "Loaded resource: " + url);
            super.onLoadResource(view, url);
        }

        /**
         * Error on page loading. 로딩 검사를 멈추고 에러 메시지를 로그로 남긴다.
         * @param view webView
         * @param errorCode    The error code corresponding to an ERROR_* value.
         * @param description  A String representation of the error code.
         * @param failingUrl   The url that failed to load.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Clearing loadPending before interrupting means a watchdog that has already passed
            // its sleep still sees no pending load and reports no timeout.
            loadPending.set(false);
            cancelLoadCheck();

            try {
                if (showProgressDialog) {
                    dismissProgressDialog();
                }
            } catch (Exception e) {
                AdLog.logWithException(LOG_TAG, e.toString(), e);
            }

            AdLog.log(LOG_TAG, "Error: " + description);
        }

        /**
         * 이 WebViewClient 가 적용된 webview 에서 링크를 클릭한 경우, 링크된 문서가 열리기 직전에 자동으로 호출된다.
         * 인앱 브라우저에서 열리도록 한다.
         * @param view webView, The WebView that is initiating the callback.
         * @param url  The url to be loaded.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdWebView webView = null;

            if (view instanceof AdWebView) {
                webView = (AdWebView) view;
            }
            if (webView == null) {
                return false;
            }

            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (url.startsWith("http")) {
                builder.appendQueryParameter("b", webView.isShown() ? "F" : "B");
                builder.appendQueryParameter("r", RootingCheckFactory.checkItOut().getRooted() ? "R" : "N");
            }

            String clickUrl = builder.build().toString();
            AdLog.log(LOG_TAG, "[shouldOverrideUrlLoading] " + clickUrl);

            // The listener is read from the enclosing AdWebView, not from the view argument. Links
            // whose URL contains this host open without reporting a click.
            if (getOnOpenListener() != null && !url.contains("info.adserver.example")) {
                getOnOpenListener().onClicked();
            }
            // openInAppBrowser always returns true, so the WebView never loads any clicked URL
            // itself, whatever its scheme.
            return webView.openInAppBrowser(clickUrl);
        }

        /**
         * Page 로딩 끝난 경우 호출
         * @param view webView
         * @param url 로딩 완료된 Page url
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            AdLog.log(LOG_TAG, "[onPageFinished] " + url);
            loadPending.set(false);

            AdWebView webView = null;

            if (view instanceof AdWebView) {
                webView = (AdWebView) view;
            }

            if (webView == null) {
                return;
            }

            // webview 의 레이아웃을 다시 계산하고 다시 그린다
            view.requestLayout();
            view.invalidate();

            cancelLoadCheck();
            try {
                if (showProgressDialog) {
                    dismissProgressDialog();
                }
            } catch (Exception e) {
                AdLog.logWithException(LOG_TAG, e.toString(), e);
            }

            // Until this point injectJavaScript drops scripts silently rather than queuing them.
            // Only true is ever passed here, so the flag stays set once a page has finished.
            setPageLoaded(true);
            // 광고 로딩이 완료됨 불리는 이벤트 onLoaded 실행합니다.
            if (getOnReadyListener() != null) {
                getOnReadyListener().onLoaded();
            }
        }

        /**
         * Only a live thread is interrupted and dropped. A finished thread stays referenced, which
         * is harmless because isAlive() is then false.
         */
        private void cancelLoadCheck() {
            if (loadCheckThread != null && loadCheckThread.isAlive()) {
                loadCheckThread.interrupt();
                loadCheckThread = null;
            }
        }

        private void dismissProgressDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * WebChromeClient
     * 자바스크립트의 alert() 를 안드로이드 다이얼로그로 표시하기 위한 클래스.
     * 이벤트 내부에서 true 를 리턴해주어야 사용자가 안드로이드에서 alert 을 처리할 수 있다.
     */
    private WebChromeClient chromeClient  = new WebChromeClient() {
        /**
         * 로딩 상태 변경시 호출되며, 로딩이 완료되면 로그를 남긴다.
         * @param webView mWebView
         * @param newProgress 진행된 로딩 상황 값 ( 0 ~ 100 )
         */
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            if (newProgress == 100) {
                AdLog.log(LOG_TAG, "Contents has been loaded");
            }
        }

        /**
         * Javascript 의 alert 가 호출된 경우, android 에서 알럿을 new AlertDialog 로 생성.
         * @param webView 현재 mWebView
         * @param url alert 가 호출된 url
         * @param message Javascript 에서 넘겨진 Message Param
         * @param result alert 처리 결과
         * @return true 리턴
         */
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
            // Returning false hands the alert back to WebView's default handling.
            if (webView == null) {
                return false;
            }

            try {

                new AlertDialog.Builder(webView.getContext())
                        .setTitle(url)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
            } catch (Exception e) {
                // A dialog that cannot be shown confirms at once, so the page is not left blocked.
                result.confirm();
            }
            // Returning true tells WebView the alert is handled here. The page stays blocked until
            // OK calls result.confirm(), and the dialog cannot be cancelled any other way.
            return true;
        }

        /**
         * Video 플레이를 위한 WebChromeClient setting
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                // Only a focused VideoView is detached from the frame and started. Other custom
                // views are left as they are.
                if (frameLayout.getFocusedChild() instanceof VideoView) {
                    VideoView videoView = (VideoView) frameLayout.getFocusedChild();
                    frameLayout.removeView(videoView);
                    videoView.start();
                }
            }
        }
    };

    public void clearContent() {
        // This has an effect only after a page has loaded, because injectJavaScript ignores
        // earlier calls.
        injectJavaScript("document.body.innerHTML='';");
        this.destroyDrawingCache();
        this.removeAllViews();
    }

    @Override
    public void destroy() {
        // Clear the content while the WebView is still alive, because the injection goes through
        // loadUrl, which needs a live view.
        clearContent();
        chromeClient = null;
        this.setOnKeyListener(null);
        super.destroy();
    }

    /**
     * WebView에서 링크된 문서가 열리면, 해당 링크를 인앱 브라우저로 열어준다.
     * @param url 열 링크
     */
    public boolean openInAppBrowser(String url) {
        try {
            // in-app browser 로 연다
            Intent intent = IABActivity.createIntent(getContext(), url);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every click reuse the same
            // PendingIntent, replacing the earlier intent's extras. Any failure is reported and
            // the method still returns true.
            PendingIntent.getActivity(getContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (Throwable t) {
            MobileReportLibrary.getInstance().sendCrashReport(t);
        }
        return true;
    }

    /**
     * html 을 webview 에 Loading 하는 함수.
     * 컨텐츠의 base url 은 서버 url 의 scheme 을 따른다.
     * @param html 로딩할 html
     */
    public void loadHtml(String html) {
        String protocol = AdLog.getServerUrl();
        String baseUrl = protocol.substring(0, protocol.indexOf(":")) + "://display.adserver.example/";
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    /**
     * 기존 Cache 사용 여부 설정하기
     *
     * @param isCache Cache 사용 여부
     */
    public void setCache(boolean isCache) {
        if (isCache) {
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            setDrawingCacheEnabled(true);
        } else {
            // 기존 불필요한 Cache 제거 작업 진행.
            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Passing true also deletes disk cache files, not just in-memory entries.
            this.clearCache(true);
            setDrawingCacheEnabled(false);
        }
    }

    /**
     * WebView 상태에 따라 onResume(), onPause() 호출
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        try {
            // 화면에 노출될 때는 onResume
            if (visibility == View.VISIBLE) {
                // The choice follows the window visibility passed in, so a window sent to the
                // background pauses the page. Reflection lets levels without onResume or onPause
                // fall through to the catch.
                WebView.class.getMethod("onResume").invoke(this);
            } else {
                // 화면에 노출되지 않으면 onPause
                WebView.class.getMethod("onPause").invoke(this);
            }
        } catch (Exception e) {
            // 지원 하지 않으면 그냥 패스한다.
        }
    }

    /**
     * 현재 디바이스의 Display Orientation 값을 반환하는 함수
     *
     * @return 현재 디바이스의 Orientation 값 ( 0, 90, 180, -90)
     */
    public int getOrientation() {
        int orientation = this.getDefaultDisplay().getOrientation();
        switch (orientation) {
            case Surface.ROTATION_0:
                orientation = 0;
                break;
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                // ROTATION_270 maps to -90, not 270. Any unrecognised value is returned unchanged.
                orientation = -90;
                break;
            default:
                break;
        }
        return orientation;
    }

    /**
     * AdWebView의 디스플레이 값을 반환하는 메소드
     *
     * @return 현재 디바이스의 display 값
     */
    protected Display getDefaultDisplay() {
        return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

}
