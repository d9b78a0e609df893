/*
 * Fixed build settings as static final values: flavor, debug switch, build type, version, package
 * name, client identifier and two flag values.
 */
package com.kakao.adfit.ads;

/**
 * 빌드 설정 상수
 */
public final class BuildConstants {
	public static final String FLAVOR = "vendor";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SUFFIX = "";
    /**
     * These two are boxed Boolean rather than boolean, so a condition on them unboxes them.
     */
    public static final Boolean ENABLED_FLAG = true;
    public static final Boolean DISABLED_FLAG = false;
	public static final int VERSION_CODE = -1;
	public static final String VERSION_NAME = "3.1.0";
	public static final String PACKAGE_NAME = "com.kakao.adfit.ads";
	public static final String CLIENT_ID = "e2ae64bb4f212bf";
}
