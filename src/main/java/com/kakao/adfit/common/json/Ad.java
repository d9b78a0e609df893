/*
 * Abstract holder for the fields that every ad subclass inherits; it has no logic of its own.
 */
package com.kakao.adfit.common.json;

import java.util.ArrayList;

public abstract class Ad extends Node {

    public Ad(Class<?> type) {
        super(type);
    }

    public String requestId;
    public String dspId;
    public String adInfoUrl;
    public ImageNode adInfoIcon;
    public String vimpUrl;
    public Viewable viewable;

    /**
     * Starts null; no list is created here.
     */
    public ArrayList<EventTracker> events;
}
