/*
 * Holds only a size, kept as an unparsed String.
 */
package com.kakao.adfit.common.json;

public class Slot extends Node {

    public Slot(Class<?> type) {
        super(type);
    }

    public String size;
}
