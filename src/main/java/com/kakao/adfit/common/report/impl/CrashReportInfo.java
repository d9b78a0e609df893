package com.kakao.adfit.common.report.impl;

import java.util.EnumMap;

/**
 * EnumMap keyed by ReportField: one value per field, iterated in enum declaration order, with null
 * keys rejected. A second put on a field replaces its value, which is how SERVICE and KEY are
 * overridden.
 */
public class CrashReportInfo extends EnumMap<ReportField,String> {
    public static final String AND_JNI_BAD_MEMORY_ACCESS = "AND_JNI_BAD_MEMORY_ACCESS";
    public static final String AND_JNI_GENERAL_ERROR = "AND_JNI_GENERAL_ERROR";
    public static final String AND_JAVA_NULL_POINTER_ACCESS = "AND_JAVA_NULL_POINTER_ACCESS";
    public static final String AND_JAVA_OUT_OF_MEMORY = "AND_JAVA_OUT_OF_MEMORY";
    public static final String AND_JAVA_GENERAL_ERROR = "AND_JAVA_GENERAL_ERROR";
    public static final String AND_JAVA_WEBVIEW_ERROR = "AND_JAVA_WEBVIEW_ERROR";
    public static final String AND_CUSTOM_CAUGHT_EXCEPTION = "AND_CUSTOM_CAUGHT_EXCEPTION";

    /**
     * These are values written to the NETWORK field by getNetworkType, not keys.
     */
    public static final String NETWORK_TYPE_UNDEFINED = "No network activated";
    public static final String NETWORK_TYPE_WIFI = "wifi";
    public static final String NETWORK_TYPE_MOBILE = "mobile";

    /**
     ** Constructs an empty instance.
     **/
    public CrashReportInfo() {
        super(ReportField.class);
    }

    /**
     ** Get a property identified by the key parameter.
     **
     ** @param key Key to lookup in the {@link EnumMap}.
     **
     ** @return value associated with the key or null.
     **/
    public String getProperty(ReportField key) {
        return super.get(key);
    }
}
