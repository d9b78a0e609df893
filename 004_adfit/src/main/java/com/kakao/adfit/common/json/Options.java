/*
 * Node subclass holding viewable, ext and serverUrl values.
 */
package com.kakao.adfit.common.json;

public class Options extends Node {
    /**
     * Package-private; passes dataClass to Node.
     */
    Options(Class<?> dataClass) {
        super(dataClass);
    }
    public Viewable viewable;
    public Ext ext;
    public String serverUrl;

}
