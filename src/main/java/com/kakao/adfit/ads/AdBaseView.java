/*
 * Base for ad views: a FrameLayout that reads its request interval and client id from layout XML
 * attributes when it is constructed, and leaves loading to subclasses through loadAd(). All three
 * constructors reach readAttributes, which calls the same public setters that code would use, so
 * every value set is logged.
 */
package com.kakao.adfit.ads;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.kakao.adfit.common.util.StringUtils;

public abstract class AdBaseView extends FrameLayout {

	protected final String tag = this.getClass().getSimpleName();
	
	private final static String KEY_REQUEST_INTERVAL = "requestInterval";
	
	private final static String KEY_CLIENT_ID = "clientId";

	private final static int DEFAULT_REQUEST_INTERVAL = 60;

	/** Ad loading and refresh interval */
	protected int requestInterval = 0;

	/** Client ID */
	protected String clientId;
	
	public AdBaseView(@NonNull Context context) {
		this(context, null);
	}

	public AdBaseView(@NonNull Context context, @Nullable AttributeSet attr) {
		this(context, attr, 0);
	}

	public AdBaseView(@NonNull Context context, @Nullable AttributeSet attr, @AttrRes int defStyleAttr) {
		super(context, attr, defStyleAttr);
		readAttributes(context, attr);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// A view created in code has no AttributeSet, so its requestInterval stays 0 instead of
		// the XML default of 60.
		if (context == null || attrs == null) {
			return;
		}
		
		// Attributes are looked up with no namespace; a layout that omits requestInterval gets 60.
		int requestInterval = attrs.getAttributeIntValue(null, KEY_REQUEST_INTERVAL, DEFAULT_REQUEST_INTERVAL);
		setRequestInterval(requestInterval);

		String clientId = attrs.getAttributeValue(null, KEY_CLIENT_ID);
		if (StringUtils.isNotEmpty(clientId)) {
			setClientId(clientId);
		}
	}
	
	public void setClientId(String clientId) {
		AdLog.log(tag, "setClientId : " + clientId);
		this.clientId = clientId;
	}
	
	public void setRequestInterval(int intervalSecond) {
		AdLog.log(tag, "setRequestInterval : " + intervalSecond);
		this.requestInterval = intervalSecond;
	}

	public abstract void loadAd();

}
