/*
 * A checked exception that carries an AdError code and an optional message. The message-only
 * constructor sets the code to SDK_EXCEPTION.
 */
package com.kakao.adfit.ads;

public final class AdException extends Exception {


    private static final long serialVersionUID = 8643116348930268889L;
    private final AdError sdkError;

    public AdException(String detailMessage) {
        super(detailMessage);
        sdkError = AdError.SDK_EXCEPTION;
    }

    /**
     * Leaves the message null, so toString() shows the code's text.
     */
    public AdException(AdError sdkerr) {
        sdkError = sdkerr;
    }

    public AdException(AdError sdkerr, String detailMessage) {
        super(detailMessage);
        sdkError = sdkerr;
    }

    public AdError getSdkError() {
        return sdkError;
    }

    /**
     * Returns the bare message, else the code's text, else an empty string, with no class name.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if(getMessage() != null)
            sb.append(getMessage());
        else if(sdkError != null)
            sb.append(sdkError.toString());

        return sb.toString();
 }

    /**
     * Prints nothing in release builds.
     */
    @Override
    public void printStackTrace() {
        if(BuildConfig.DEBUG)
            super.printStackTrace();
    }
}
