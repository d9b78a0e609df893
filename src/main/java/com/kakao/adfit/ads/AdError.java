/*
 * Fixed failure reasons, each with the numeric code listeners receive and a message for logs.
 */
package com.kakao.adfit.ads;

/**
 * Why an ad failed; the code is what {@link AdListener#onAdFailed(int)} receives.
 */
public enum AdError {
    UNKNOWN_CLIENT_ID(1, "Unknown client id"),
    SDK_EXCEPTION(2, "Exception in the SDK"),
    NO_AD(3, "No ad to show"),
    INVALID_AD(4, "Invalid ad"),
    FAIL_TO_DRAW(5, "Failed to draw the ad"),
    HTTP_FAILED(6, "HTTP request failed");

    private final int errorCode;
    private final String message;

    AdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Prints the message, then the code; for example, NO_AD prints "No ad to show (3)".
        return message + " (" + errorCode + ")";
    }
}
