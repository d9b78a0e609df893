/*
 * Checked exception that carries an AdError alongside an optional message. toString prefers the
 * message, falls back to the error's text, and returns an empty string when both are null; the
 * message-only constructor files the error as SDK_EXCEPTION.
 */
package com.kakao.adfit.ads;

/**
 * 광고관련 Exception.<br>
 */
final public class AdException extends Exception {

	private static final long serialVersionUID = 8643116348930268889L;

	private final AdError sdkError;

	/**
	 * new Ad Exception
	 * @param err 광고 오류 정보
	 */
	public AdException(AdError err) {
		this.sdkError = err;
	}

	public AdException(String msg) {
		super(msg);
		this.sdkError = AdError.SDK_EXCEPTION;
	}

	public AdException(AdError err, String msg) {
		super(msg);
		this.sdkError = err;
	}

	/** 오류정보 */
	public AdError getSdkError() {
		return sdkError;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (this.getMessage() != null) {
			builder.append(this.getMessage());
		}
		else if (sdkError != null) {
			builder.append(sdkError.toString());
		}
		return builder.toString();
	}
	
	/**
	 * The body is empty, so calling printStackTrace on this exception writes no trace.
	 */
	@Override
	public void printStackTrace() {
	}

}
