/*
 * Checked exception that carries an AdError code for failures in building an ad request; the
 * message-only constructor sets the code to SDK_EXCEPTION.
 */
package com.kakao.adfit.ads;

public final class AdLoadException extends Exception {
	
    private static final long serialVersionUID = 8643116348930268889L;
    
	private final AdError errorCode;

	public AdLoadException(String msg) {
		super(msg);
		errorCode = AdError.SDK_EXCEPTION;
	}
	
	public AdLoadException(AdError code) {
		super();
		this.errorCode = code;
	}
	
	public AdLoadException(AdError code, String msg) {
		super(msg);
		errorCode = code;
	}

	public AdError getErrorCode() {
		return errorCode;
	}

	/**
	 * Uses the message first and the code's text second; with neither it returns an empty string,
	 * not the class name.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (getMessage() != null) {
			sb.append(getMessage());
		} else if (errorCode != null) {
			sb.append(errorCode.toString());
		}
		return sb.toString();
	}
	
	@Override
	public void printStackTrace() {
	}
}
