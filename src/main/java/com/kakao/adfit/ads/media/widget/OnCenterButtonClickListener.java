/*
 * A single no-argument callback, implemented by whatever must react to that button.
 */
package com.kakao.adfit.ads.media.widget;

/**
 * Called when the play button in the middle of a media view is clicked.
 */
public interface OnCenterButtonClickListener {
    void onCenterButtonClicked();
}
