package com.kakao.adfit.ads;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.kakao.adfit.common.util.StringUtils;

/**
 * 광고를 로딩하고 보여주는 뷰들의 부모 클래스
 * 
 */
abstract public class AbsAdView extends FrameLayout {

	/** LOGTAG */
	protected final String LOGTAG = this.getClass().getSimpleName();

	private static final String ATTR_REQ_INTERVAL = "requestInterval";
	private static final String ATTR_CLIENT_ID = "clientId";

	/** 기본 광고요청 주기(60초) */
	private static final int DEFAULT_REFRESH_INTERVAL = 60;

	/** 광고를 받아오는 주기 */
	protected int mRequestInterval = 0;

	/** 광고클라이언트 식별 아이디 */
	protected String mClientId;

	public AbsAdView(@NonNull Context context) {
		this(context, null);
	}

	public AbsAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbsAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setAttribute(context, attrs);
	}

	/**
	 * Attributes are read without a namespace, so they are written as plain requestInterval and
	 * clientId in layout XML. A view built in code skips this and keeps interval 0 and a null
	 * client id until the setters are called.
	 */
	private void setAttribute(Context context, AttributeSet attrs) {
		if (context != null && attrs != null) {
			// requestInterval 설정
			int interval = attrs.getAttributeIntValue(null, ATTR_REQ_INTERVAL, DEFAULT_REFRESH_INTERVAL);
			// An absent requestInterval becomes 60 seconds, not the field's initial 0.
			setRequestInterval(interval);

			// Client ID
			String clientId = attrs.getAttributeValue(null, ATTR_CLIENT_ID);
			// A missing or blank clientId leaves mClientId as it was, so a blank value never
			// overwrites one set earlier.
			if (StringUtils.isNotBlank(clientId)) {
				setClientId(clientId);
			}
		}
	}

	/**
	 * 광고 가져오기 - 각 광고뷰의 구현 필요
	 */
	public abstract void loadAd();

	/**
	 * 광고클라이언트 식별 아이디 설정<br>
	 * 
	 * @param clientId
	 *            String 클라이언트 ID
	 */
	public void setClientId(String clientId) {
		AdCommon.debug(LOGTAG, "setClientId : " + clientId);
		mClientId = clientId;
	}

	/**
	 * 광고요청 주기 설정<br>
	 * 
	 * @param secondInSeconds
	 *            int 광고 자동요청 주기(초단위)
	 */
	public void setRequestInterval(int secondInSeconds) {
		AdCommon.debug(LOGTAG, "setRequestInterval : " + secondInSeconds);
		mRequestInterval = secondInSeconds;
	}

}
