/*
 * Drives an in-app browser's top bar. inflate turns a ViewStub into the bar, then init looks up
 * the address, center, title and close views and registers this object as click listener for the
 * close button and the center area. inflate must run before any other method, because every later
 * call uses those looked-up views. onPageStarted shows the center area in the title's start state
 * and hides the address; onPageFinished fills in the page title and a host name taken from the
 * URL. A close-button click is forwarded to the OnMenuItemClickListener, if one is set.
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

public class IABNavigationBar implements View.OnClickListener {

    /**
     * Root view returned by the stub; null until inflate runs.
     */
    private View controller;

    private IABTitle titleView;

    private TextView addressView;

    private View centerLayout;

    private View closeButton;

    public IABNavigationBar() {
    }

    public void init() {
        addressView = (TextView) controller.findViewById(R.id.webview_navi_address);

        centerLayout = controller.findViewById(R.id.webview_navi_center);
        titleView = (IABTitle) controller.findViewById(R.id.webview_navi_title);

        closeButton = controller.findViewById(R.id.webview_navi_close_button);
        closeButton.setOnClickListener(this);

        // Center clicks reach onClick too, but only the close-button id leads to a callback, so
        // they do nothing there.
        centerLayout.setOnClickListener(this);
    }

    public void inflate(Context context, ViewGroup container, ViewStub controllerStub) {

        // ViewStub.inflate replaces the stub in its parent and works only once per stub; the
        // context and container arguments are not used.
        controller = controllerStub.inflate();

        init();
    }

    private OnMenuItemClickListener menuItemClickListener;

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void onPageStarted() {
        centerLayout.setVisibility(View.VISIBLE);
        addressView.setVisibility(View.GONE);
        titleView.showStartState();
    }

    public void onPageFinished(WebView webView, String url) {
        updateCenterContent(webView, url);
    }

    public interface OnMenuItemClickListener {

        void onCloseButtonClick();

    }

    @Override
    public void onClick(View v) {
        // Clicks arriving before a listener is set are dropped silently.
        if (menuItemClickListener == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.webview_navi_close_button) {
            menuItemClickListener.onCloseButtonClick();
        }
    }

    public void setCenterContentVisibility(int visibility) {
        centerLayout.setVisibility(visibility);
    }

    public void updateCenterContent(WebView webView, String url) {
        // A null WebView leaves both the title and the address untouched.
        if (webView == null) {
            return;
        }

        if (titleView != null) {
            titleView.setTitle(webView.getTitle());
        }

        try {
            URL urlObject = new URL(url);
            String hostname = urlObject.getHost();
            addressView.setText(hostname);
            addressView.setVisibility(View.VISIBLE);
        } catch (MalformedURLException e) {
            if (addressView != null) {
                int pos = url.indexOf("://");
                if (pos > 0) {
                    url = url.substring(pos + 3);
                }
                pos = url.indexOf("/");
                if (pos > 0) {
                    addressView.setText(url.substring(0, pos));
                } else {
                    addressView.setText(url);
                }
                addressView.setVisibility(View.VISIBLE);
            }
        }
    }

}
