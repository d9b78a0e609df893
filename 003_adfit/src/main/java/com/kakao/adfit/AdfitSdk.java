package com.kakao.adfit;

/**
 * AdfitSdk 클래스는 버전과 같은 SDK 관련 정보를 제공합니다.
 */
public class AdfitSdk {

    /**
     * Compile-time constants get inlined into callers, so rebuild them after changes.
     */
    public static final String SDK_VERSION = "3.8.5";

    @Deprecated
    public static final String BUILD_TIME = "0000000000";

    public static final String BUILD_ID = "98819f34-fab8-4741-ad32-97b3e3e311a1";

}
