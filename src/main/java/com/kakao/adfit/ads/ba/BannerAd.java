/*
 * Holds one banner ad's HTML markup and whether its viewable impression has been reported.
 */
package com.kakao.adfit.ads.ba;

import com.kakao.adfit.common.json.Ad;

public class BannerAd extends Ad {

	public String html;
	public boolean _vimpOk = false;
	
	public BannerAd(Class<?> c) {
		super(c);
	}
}
