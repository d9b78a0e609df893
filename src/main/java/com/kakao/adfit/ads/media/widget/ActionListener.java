/*
 * Callback with one no-argument method, onAction, for reporting an action.
 */
package com.kakao.adfit.ads.media.widget;

public interface ActionListener {
    void onAction();
}
