/*
 * A WebView whose constructors always switch off form and password saving, and which gets the
 * browser's full settings only when applySettings is called, as IABLayout.init does right after
 * inflation. When a ScrollListener is set, every scroll change tells it whether the page is at the
 * top.
 */
package com.kakao.adfit.common.inappbrowser.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 공통 인앱 브라우저의 웹뷰
 *
 */
public class IABWebView extends WebView
{
    public interface ScrollListener
    {
        public void onScrollTop(boolean isTop);
    }

    private ScrollListener scrollListener = null;

    public IABWebView(Context context)
    {
        super(context);
        applyDefaultSettings();
    }

    public IABWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyDefaultSettings();
    }

    public IABWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyDefaultSettings();
    }

    private void applyDefaultSettings()
    {
        WebSettings ws = getSettings();
        // Construction defaults; applySettings later turns form saving back on.
        ws.setSaveFormData(false);
        ws.setSavePassword(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applySettings()
    {
        WebSettings ws = getSettings();

        ws.setSaveFormData(true);
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);

        ws.setBuiltInZoomControls(true);

        // Text scale is fixed at 100 percent; older versions use the equivalent NORMAL size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            ws.setTextZoom(100);
        else
            ws.setTextSize(WebSettings.TextSize.NORMAL);

        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Together these lay pages out at their declared viewport width and zoom out to fit the
        // screen.
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // From LOLLIPOP on, https pages cannot load http subresources, and this view accepts
            // third-party cookies.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            final PackageManager packageManager = getContext().getPackageManager();
            // The on-screen zoom buttons appear only on devices without multitouch, where pinch
            // zoom is unavailable; the second feature string also counts distinct faketouch
            // multitouch.
            boolean hasMultiTouch = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
            if (!hasMultiTouch)
                hasMultiTouch = packageManager.hasSystemFeature("android.hardware.faketouch.multitouch.distinct");
            try
            {
                ws.setDisplayZoomControls(!hasMultiTouch);
            }
            catch (NullPointerException e)
            {
            }
            ws.setEnableSmoothTransition(true);
            ws.setAllowContentAccess(false);
        }

        ws.setPluginState(WebSettings.PluginState.ON);
    }


    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // isTop is true only when the vertical scroll offset is exactly 0.
        if (scrollListener != null)
            scrollListener.onScrollTop(getScrollY() == 0);

        super.onScrollChanged(l, t, oldl, oldt);
    }
}
