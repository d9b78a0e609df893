/*
 * Hosts the in-app browser as a full-screen activity around an IABLayout. createIntent packs the
 * target URL into an extra. onCreate inflates the layout, registers this activity as its listener
 * and passes the launch intent to loadIntent, which picks the final URL and asks the layout to
 * load it with any extra headers. Back presses first leave fullscreen video, then walk the web
 * history, and only then close the screen. lastLoadTime is written by loadIntent and read by
 * onBackPressed so that a back press arriving right after a load is ignored.
 */
package com.kakao.adfit.common.inappbrowser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.kakao.adfit.ads.R;
import com.kakao.adfit.common.report.MobileReportLibrary;
import com.kakao.adfit.common.inappbrowser.widget.IABLayout;
import com.kakao.adfit.common.util.StringUtils;

import java.util.Map;

/**
 * 인앱 브라우저를 Activity 형태로 직관적으로 접근하게 해줍니다.
 * 마치 Activity 인 것 처럼 Intent 형태로도 접근이 가능합니다.
 */
public class IABActivity extends Activity implements IABLayout.CommonWebViewListener
{
    protected IABLayout webLayout;

    /**
     * 인앱 브라우저에 전달한 주소
     */
    private static final String EXTRA_URL = "inAppBrowserUrl";

    private long lastLoadTime;

    /**
     * 인앱브라우저 띄우기 위한 인텐트 생성
     *
     * @param context
     *            컨텍스트
     * @param url
     *            이동할 주소
     * @return 인텐트
     */
    public static Intent createIntent(Context context, String url)
    {
        Intent intent = new Intent(context, IABActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running instance, so a second launch arrives in
        // onNewIntent instead of stacking another browser; NEW_TASK allows starting from a context
        // that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Slide-in on open; finish plays the matching slide-out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            overridePendingTransition(R.anim.adfit_inapp_view_show, R.anim.adfit_activity_hold);

        setContentView(R.layout.adfit_inapp_browser);

        webLayout = (IABLayout) findViewById(R.id.webview_content);

        webLayout.setCommonWebViewListener(this);
        // Must run after webLayout is found and the listener is set, because loadIntent uses both.
        loadIntent(getIntent());
    }

    @Override
    public void finish()
    {
        super.finish();

        // Placed after super.finish so it replaces the exit transition of this finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            overridePendingTransition(R.anim.adfit_activity_hold, R.anim.adfit_inapp_view_hide);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // An intent without a URL leaves the current page alone; otherwise the old page is
        // replaced by about:blank with history clearing pending, so back cannot return to the
        // previous URL.
        if (StringUtils.isEmpty(intent.getStringExtra(EXTRA_URL)) == false)
        {
            webLayout.loadBlankPage();
            loadIntent(intent);
        }
    }

    private void loadIntent(Intent intent)
    {
        lastLoadTime = System.currentTimeMillis();
        @SuppressWarnings("unchecked")
        Map<String, String> intentMap = (Map<String, String>) intent.getSerializableExtra("additionalHeaders");

        // Inflates the navigation bar on the first call only; later calls return at once.
        webLayout.initNavigation();
        String url = intent.getStringExtra(EXTRA_URL);

        if (StringUtils.isNotEmpty(url))
        {
            Uri uri = Uri.parse(url);

            try
            {
                String queryUrl = uri.getQueryParameter("url");

                if (StringUtils.isNotEmpty(queryUrl))
                    url = queryUrl;
            }
            catch(Exception e)
            {
                MobileReportLibrary.getInstance().sendCrashReport(e);
            }

            // Taken again just before loading so the 500 ms guard counts from the actual load.
            lastLoadTime = System.currentTimeMillis();
            loadUrl(url, intentMap);
        }
    }

    @Override
    public void onBackPressed()
    {
        // An open fullscreen view is closed first and consumes the press.
        if (webLayout.hideCustomViewIfShown())
        {
            return;
        }

        if (webLayout.canGoBack())
        {
            webLayout.goBack();
        }
        else
        {
            // With no history left, the press closes the screen only after 500 ms have passed
            // since the last load; e.g. a press 300 ms after loading is dropped.
            if ((System.currentTimeMillis() - lastLoadTime) > 500)
            {
                webLayout.stopLoading();
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause()
    {
        webLayout.hideCustomView();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        webLayout.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        webLayout.destroy();
        super.onDestroy();
    }

    private void loadUrl(String url, Map<String, String> additionalHeaders)
    {
        webLayout.loadUrl(url, additionalHeaders);
    }

    @Override
    public void onClose()
    {
        finish();
    }

    @Override
    public void onOpenIntent(Intent intent)
    {
        try
        {
            // Null intents are skipped, and any exception from startActivity, such as no matching
            // activity, is swallowed.
            if(intent != null)
                startActivity(intent);
        }
        catch(Exception e)
        {
        }
    }
}
