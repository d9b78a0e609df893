/*
 * Models a banner ad as HTML content with a size; it counts as valid only when type and MIME type
 * match and both dimensions are set.
 */
package com.kakao.adfit.ads.ba;

import com.kakao.adfit.ads.c;
import com.kakao.adfit.common.b.q;
import com.kakao.adfit.common.json.Ad;

public class BannerAd extends Ad {

	private static int idCounter = 0;

	public BannerAd(Class<?> adClass) {
		super(adClass);
		idCounter++;
		// Each new banner takes the next counter value, so the first gets modelId 1.
		this.modelId = idCounter;
	}

	public String content;
	public String mimeType;
	public Integer width;
	public Integer height;

	@Override
	public boolean isValid() {
		c.a("BannerAd", this.mimeType);
		return q.c(this.type) == false
				&& this.type.equalsIgnoreCase("banner")
				&& q.c(this.content) == false
				&& q.c(this.mimeType) == false
				&& this.mimeType.equalsIgnoreCase("text/html")
				&& this.width != null
				&& this.height != null;
	}
}
