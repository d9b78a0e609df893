/*
 * Holds a Slot, a totalAds count and an ads list; totalAds is a separate int, not derived from the
 * list here.
 */
package com.kakao.adfit.common.json;

import java.util.ArrayList;

public class ImpResponse extends Node {

    public ImpResponse(Class<?> type) {
        super(type);
    }

    public Slot slot;
    public int totalAds;
    public ArrayList<Ad> ads;
}
