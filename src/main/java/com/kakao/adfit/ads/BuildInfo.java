/*
 * Build-time constants; VERSION_NAME matches the SDK_VERSION string in AdConfig and AdfitSdk.
 */
package com.kakao.adfit.ads;

public final class BuildInfo {

	public static final String PACKAGE_NAME = "com.kakao.adfit.ads";

	public static final String BUILD_TYPE = "release";

	public static final String FLAVOR = "kakao";

	public static final boolean DEBUG = false;

	public static final int VERSION_CODE = -1;

	public static final String VERSION_NAME = "3.0.2";

	public static final String CLIENT_KEY = "e2ae64bb4f212bf";

	public static final String EXTRA = "";

	/**
	 * A boxed Boolean, unlike the primitive DEBUG, so reading it unboxes.
	 */
	public static final Boolean DEFAULT_ENABLED = true;

}
