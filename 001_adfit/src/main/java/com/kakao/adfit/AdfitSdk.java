package com.kakao.adfit;

/**
 * {@link AdfitSdk}는 AdFit SDK의 버전과 관련한 정보를 가져오기 위한 클래스이다.
 * 
 */
public class AdfitSdk {
	/** 버전을 가져오기 위한 문자열 */
	public static final String SDK_VERSION = "3.0.2";
}
