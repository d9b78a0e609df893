/*
 * Holds an image url and its size; width and height default to 0 until set.
 */
package com.kakao.adfit.common.json;

public class ImageNode extends Node {
    public ImageNode(Class<?> type) {
        super(type);
    }

    public String url;
    public int width;
    public int height;
}
