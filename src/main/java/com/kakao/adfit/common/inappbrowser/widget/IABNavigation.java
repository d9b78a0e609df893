/*
 * Drives the browser's navigation bar, which is inflated from a ViewStub. inflate must be called
 * first, because it creates rootView and binds the title, address, center area and close button.
 * IABLayout calls reset when a page starts, to hide the address and show the loading title, and
 * update when it finishes, to show the page title and host; setCenterVisibility hides the center
 * area on errors. Clicks on the close button go to the OnCloseListener.
 */
package com.kakao.adfit.common.inappbrowser.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.TextView;

import com.kakao.adfit.ads.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 인앱 브라우저의 컨트롤러를 구현한다.
 *
 */
public class IABNavigation implements View.OnClickListener
{
    public interface OnCloseListener
{
    public abstract void onClose();
}

    private View rootView;

    // View
    /**
     * 인앱화면 타이틀을 나타낸다.
     */
    private IABTitle titleView;

    /**
     * 현재 브라우징 중인 주소를 나타낸다.
     */
    private TextView addressView;

    /**
     * 주소 + 타이틀 표시 영역
     */
    private View centerView;

    private View closeButton;

    // Listener
    private OnCloseListener closeListener;

    public void bindViews()
    {
        addressView = (TextView) rootView.findViewById(R.id.webview_navi_address);
        centerView = rootView.findViewById(R.id.webview_navi_center);
        titleView = (IABTitle) rootView.findViewById(R.id.webview_navi_title);

        // bindViews depends on rootView, so it only works after inflate.
        closeButton = rootView.findViewById(R.id.webview_navi_close_button);
        closeButton.setOnClickListener(this);

        // 클릭 이벤트 비활성화
        centerView.setOnClickListener(this);
    }

    /**
     * ViewStub 을 초기화한다.
     *
     * @param context
     *            컨텍스트
     * @param parent
     *            ViewStub 의 부모
     * @param controller
     *            ViewStub
     */
    public void inflate(Context context, ViewGroup parent, ViewStub controller)
    {
        // ViewStub.inflate replaces the stub in its parent and can succeed only once, which is why
        // IABLayout.initNavigation inflates a single time.
        rootView = controller.inflate();

        bindViews();
    }

    /**
     * onClick() 호출 될 때 실행할 이벤트 콜백.
     * @param listener
     */
    public void setCloseListener(OnCloseListener listener)
    {
        closeListener = listener;
    }

    /**
     * 새로운 페이지를 오픈해야 하므로 컨트롤러의 내용도 초기화된다.
     */
    public void reset()
    {
        centerView.setVisibility(View.VISIBLE);
        addressView.setVisibility(View.GONE);
        titleView.showStartState();
    }

    /**
     * 인앱 브라우저가 기반이 된 상태에서 페이지를 오픈한 경우 컨트롤러를 갱신한다.
     *
     * @param view
     *            웹뷰
     * @param url
     *            URI 주소
     */
    public void update(final WebView view, final String url)
    {
        updateTitleAndAddress(view, url);
    }


    @Override
    public void onClick(View v)
    {
        // Clicks before a listener is set are ignored; centerView clicks never match the close id.
        if (closeListener == null)
            return;

        if (v.getId() == R.id.webview_navi_close_button)
        {
            closeListener.onClose();
        }
    }

    /**
     * 인앱 브라우저 컨트롤러의 중앙 영역(CenterView) 의 Visibility 를 변경한다.
     *
     * @param visibility
     *            Visibility
     */
    public void setCenterVisibility(int visibility)
    {
        // IABLayout passes INVISIBLE on errors; reset brings it back to VISIBLE.
        centerView.setVisibility(visibility);
    }

    /**
     * 타이틀 뷰와 주소 뷰의 내용을 갱신한다.
     *
     * @param webview
     *            웹뷰
     * @param url
     *            URI 주소
     */
    public void updateTitleAndAddress(WebView webview, String url)
    {
        if (webview == null)
            return;

        if (titleView != null)
        {
            // Moves the title view to its done state, which shows the page title.
            titleView.setTitle(webview.getTitle());
        }

        try
        {
            URL u = new URL(url);

            addressView.setText(u.getHost());
            addressView.setVisibility(View.VISIBLE);
        }
        catch (MalformedURLException e)
        {
            // host 를 파싱하지 못하는 경우 host 를 직접 파싱한다 :(
            if (addressView != null)
            {
                int s = url.indexOf("://");

                if (s > 0)
                {
                    url = url.substring(s + 3);
                }

                int slash = url.indexOf("/");

                if (slash > 0)
                {
                    addressView.setText(url.substring(0, slash));
                }
                else
                {
                    addressView.setText(url);
                }
                addressView.setVisibility(View.VISIBLE);
            }
        }
    }
}
