/*
 * Holds a Viewable and a server url; the constructor is package-private, so only this package can
 * create it.
 */
package com.kakao.adfit.common.json;

public class Options extends Node {
    Options(Class<?> type) {
        super(type);
    }

    public Viewable viewable;
    public String serverUrl;
}
