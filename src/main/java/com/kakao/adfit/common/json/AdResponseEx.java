/*
 * Holds a response whose status is a plain String rather than a Status node, plus options, tracker
 * and ad lists.
 */
package com.kakao.adfit.common.json;

import java.util.ArrayList;

public class AdResponseEx extends Node {
    public AdResponseEx(Class<?> type) {
        super(type);
    }

    public String status;
    public String id;
    public Options options;
    public ArrayList<EventTracker> events;
    public ArrayList<Ad> ads;
}
