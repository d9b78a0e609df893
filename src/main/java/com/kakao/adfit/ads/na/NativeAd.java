/*
 * Holds a native ad's text, images, landing URL and VAST tag, and passes the ad class to the
 * shared Ad base on construction.
 */
package com.kakao.adfit.ads.na;

import com.kakao.adfit.common.json.Ad;
import com.kakao.adfit.common.json.ImageNode;

public class NativeAd extends Ad {

	public NativeAd(Class<?> adClass) {
		super(adClass);
	}

	public String title;
	public String body;
	public ImageNode mainImage;
	public ImageNode videoImage;
	public String callToAction;
	public String profileName;
	public ImageNode profileIcon;
	public String landingUrl;
	public String vastTag;
}
