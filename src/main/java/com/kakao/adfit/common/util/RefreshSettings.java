/*
 * Holds one process-wide flag, reached through an eagerly created singleton, that marks the next
 * ad request as a refresh.
 */
package com.kakao.adfit.common.util;

/**
 * Whether the ad request being made is a refresh of a shown ad.
 */
public final class RefreshSettings {
    private static final RefreshSettings instance = new RefreshSettings();

    /**
     * Volatile, so a value set on one thread is seen by the others; a read and a following set are
     * still two separate steps, not one atomic step.
     */
    private volatile boolean refreshRequest = false;

    public static RefreshSettings getInstance() {
        return instance;
    }

    public boolean isRefreshRequest() {
        return refreshRequest;
    }

    public void setRefreshRequest(boolean refreshRequest) {
        this.refreshRequest = refreshRequest;
    }
}
