/*
 * Callbacks for a loaded ad, a failure with an error code, and a click.
 */
package com.kakao.adfit.ads;

public interface AdListener {
	void onAdLoaded();

	void onAdFailed(int errCode);
	
	void onAdClicked();
}
