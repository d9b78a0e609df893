/*
 * Holds area and time as ints, both 0 until set; no units are defined here.
 */
package com.kakao.adfit.common.json;

public class Viewable extends Node {
    public Viewable(Class<?>type) {
        super(type);
    }

    public int area;
    public int time;
}
