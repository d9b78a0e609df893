/*
 * Pairs a Status node with an ImpResponse; both fields stay null until assigned.
 */
package com.kakao.adfit.common.json;

public class AdResponse extends Node {

    public AdResponse(Class<?> type) {
        super(type);
    }

    public Status status;
    public ImpResponse impResponse;
}
