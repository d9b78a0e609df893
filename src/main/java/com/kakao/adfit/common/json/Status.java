/*
 * Holds a numeric code and a message; code defaults to 0 until set.
 */
package com.kakao.adfit.common.json;

public class Status extends Node {

    public Status(Class<?> type) {
        super(type);
    }

    public int code;
    public String message;
}
