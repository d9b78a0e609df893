package com.kakao.adfit.ads;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.kakao.adfit.ads";
    public static final String BUILD_TYPE = "internalDebug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
    public static final String SERVICE_KEY = "YOUR_SERVICE_KEY";
    public static final String VERSION = "3.0.2";
    public static final Boolean WITHOUT_REPORT = false;
}
