/*
 * Builds the map of query parameters for an ad request from package, device, network,
 * advertising-ID and stored SDK-ID state. A null client id or context stops the build with an
 * AdException before any value is read. Text from the app or device is URL-encoded as UTF-8, while
 * the network, operator, client id and advertising id values go in as they are. The SDK id is
 * created once, saved in the default shared preferences and reused on later calls.
 */
package com.kakao.adfit.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.kakao.adfit.common.util.AdvertisingId;
import com.kakao.adfit.common.util.AdvertisingIdFactory;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.HashUtils;
import com.kakao.adfit.common.util.PackageUtils;
import com.kakao.adfit.common.util.RootingCheckFactory;
import com.kakao.adfit.common.util.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 광고요청에 필요한 파라미터를 만들어 주는 클래스
 * 
 */
public final class AdParameterBuilder {

	// 파라미터 키
	private static final String r = "r";
	private static final String test = "test";
	private static final String network = "network";
	private static final String appname = "appname";
	private static final String dnt = "dnt";
	private static final String devid = "devid";
	private static final String dev = "dev";
	private static final String sdkid = "sdkid";
	private static final String appid = "appid";
	private static final String os = "os";
	private static final String osver = "osver";
	private static final String sdkver = "sdkver";
	private static final String appversion = "appversion";
	private static final String ct = "ct";
	private static final String client = "client";
	private static final String netoperator = "netoperator";

	/**
	 * Charset name passed to URLEncoder.encode; an unsupported name would surface as the declared
	 * IOException, since UnsupportedEncodingException is a subclass of it.
	 */
	private static final String UTF8 = "UTF8";

	/**
	 * 광고 요청 Parameter 생성
	 * 
	 * @param context
	 *            Context
	 * @param clientId
	 *            광고클라이언트 식별 아이디
	 * @return Map<String, String> params
	 * @throws IOException
	 * @throws AdException
	 */
	public static Map<String, String> makeAdParams(Context context, String clientId) throws IOException, AdException {

		// The client id is checked first, so a null id is logged and thrown even when the context
		// is also null.
		if (clientId == null) {
			AdCommon.error(AdError.UNKNOWN_CLIENT_ID.toString());
			throw new AdException(AdError.UNKNOWN_CLIENT_ID);
		}
		if (context == null) {
			throw new AdException(AdError.SDK_EXCEPTION, "Context null");
		}

		Map<String, String> params = new HashMap<>();

		// 기본정보
		params.put(appid, URLEncoder.encode(context.getPackageName(), UTF8));
		params.put(appname, URLEncoder.encode(PackageUtils.getApplicationName(context), UTF8));
		params.put(appversion, URLEncoder.encode(PackageUtils.getApplicationVersion(context), UTF8));

		// 접속매체 AA: Android
		params.put(ct, "AA");

		// 기기정보
		params.put(dev, URLEncoder.encode(Build.MODEL, UTF8));
		params.put(os, URLEncoder.encode("Android", UTF8));
		params.put(osver, URLEncoder.encode(Build.VERSION.RELEASE, UTF8));

		// SDK버전
		params.put(sdkver, URLEncoder.encode(AdCommon.SDK_VERSION, UTF8));

		// 네트워크이름: WIFI or 국가이름
		params.put(network, DeviceUtils.getNetworkMode(context));
		// 네트워크 사업자
		params.put(netoperator, DeviceUtils.getNetworkOperator(context));

		// 테스트광고요청
		params.put(test, AdCommon.isTestMode() || DeviceUtils.isEmulator() ? "Y" : "N");

		// 클라이언트ID
		params.put(client, clientId);

		// SDK ID(User ID)
		// 1. 광고 추적 제한되지 않음 - dnt : N, devid : 광고 ID
		// 2. 광고 추적 제한 - dnt : Y
		if (DeviceUtils.isEmulator()) {
			// An emulator sends a fixed devid and no dnt entry, skipping the advertising id lookup
			// entirely.
			params.put(devid, "emulator");
		} else {
			AdvertisingId advertisingId = AdvertisingIdFactory.getAdvertisingInfo(context);
			boolean isLimited = advertisingId.isLimitAdTracking();
			// With limited ad tracking only dnt=Y is sent, and devid is left out of the map.
			if (isLimited) {
				params.put(dnt, "Y");
			} else {
				params.put(dnt, "N");
				params.put(devid, advertisingId.getAdvertisingId());
			}
		}

		// SDKID 설정
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String savedId = sp.getString("adfit-sdkid", null);
		// sdkid 가 없거나 비어있을 경우 다시 설정
		if (StringUtils.isBlank(savedId)) {
			// A blank or absent stored id is replaced by the SHA-1 hash of a random UUID, then
			// written with commit, which finishes the write before returning, so the next request
			// finds it.
			String sdkId = HashUtils.getHash(UUID.randomUUID().toString(), "SHA-1");
			// Save
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("adfit-sdkid", sdkId);
			ed.commit();
			savedId = sdkId;
		}
		params.put(sdkid, savedId);

		// RootingCheck
		String r_value = RootingCheckFactory.checkItOut().getRooted() ? "R" : "N";
		// r is R when the rooting check reports a rooted device, otherwise N.
		params.put(r, r_value);

		return params;
	}

}
