/*
 * Callback that gets a single string tag for each private ad event.
 */
package com.kakao.adfit.ads.media;

public interface OnPrivateAdEventListener {
    void onPrivateAdEvent(String tag);
}
