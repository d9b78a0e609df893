package com.kakao.adfit.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.kakao.adfit.common.util.AdIdInfo;
import com.kakao.adfit.common.util.AdIdProvider;
import com.kakao.adfit.common.util.AppInfo;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.HashUtils;
import com.kakao.adfit.common.util.RequestState;
import com.kakao.adfit.common.util.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the query parameter map for a single ad request. Most values are URL-encoded as UTF-8
 * here, so callers must not encode them again.
 */
public final class AdRequestParams {

	/**
	 * 매체 identification 정보를 위한 key
	 */
	private static final String KEY_APP_ID = "appid";
	/**
	 * 매체 단말 플랫폼 정보를 위한 key
	 */
	private static final String KEY_OS = "os";
	/**
	 * 매체 단말 OS 버전 정보를 위한 key
	 */
	private static final String KEY_OS_VERSION = "osver";
	/**
	 * 매체 단말 디바이스 정보를 위한 key
	 */
	private static final String KEY_DEVICE = "dev";
	/**
	 * 매체 app unique ad id정보를 위한 key
	 */
	private static final String KEY_DEVICE_ID = "devid";
	/**
	 * 매체 app sdk version 정보source를 위한 key
	 */
	private static final String KEY_SDK_VERSION = "sdkver";
	/**
	 * 단말 네트워크 상태정보를 위한 key
	 */
	private static final String KEY_NETWORK = "network";
	/**
	 * 단말 네트워크 사업자 정보를 위한 key
	 */
	private static final String KEY_NET_OPERATOR = "netoperator";
	/**
	 * 테스트 여부를 위한 key
	 */
	private static final String KEY_TEST = "test";
	/**
	 * 매체사 등록된 아이디
	 */
	private static final String KEY_CLIENT = "client";
	/**
	 * 콘텐츠 타입
	 */
	private static final String KEY_CONTENT_TYPE = "ct";
	/**
	 * AdFit이 저장하는 sdk id 정보 (UUID)
	 */
	private static final String KEY_SDK_ID = "sdkid";
	/**
	 * Limit Ad Tracking(아이폰의 LAT, 안드로이드의 Do Not Track)을 위한 key
	 */
	private static final String KEY_DO_NOT_TRACK = "dnt";
	/**
	 * 앱 이름을 위한 key
	 */
	private static final String KEY_APP_NAME = "appname";
	/**
	 * 앱 버전을 위한 key
	 */
	private static final String KEY_APP_VERSION = "appversion";
	private static final String KEY_REQUEST_RESULT = "r";

	private static final String ENCODING = "UTF8";

	/**
	 * The client id is checked before the context, so a missing client id is reported even when
	 * the context is also null. IOException can only come from URLEncoder.
	 */
	public static Map<String, String> buildParams(Context context, String clientId) throws IOException, AdException {
		if (clientId == null) {
			AdConfig.error(AdError.UNKNOWN_CLIENT_ID.toString());
			throw new AdException(AdError.UNKNOWN_CLIENT_ID);
		}
		if (context == null) {
			throw new AdException(AdError.SDK_EXCEPTION, "Context null");
		}

		HashMap<String, String> result = new HashMap<String, String>();

		result.put(KEY_APP_ID, URLEncoder.encode(context.getPackageName(), ENCODING));
		result.put(KEY_APP_NAME, URLEncoder.encode(AppInfo.getAppName(context), ENCODING));
		result.put(KEY_APP_VERSION, URLEncoder.encode(AppInfo.getAppVersion(context), ENCODING));
		result.put(KEY_CONTENT_TYPE, "AA");
		result.put(KEY_DEVICE, URLEncoder.encode(Build.MODEL, ENCODING));
		result.put(KEY_OS, URLEncoder.encode("Android", ENCODING));
		result.put(KEY_OS_VERSION, URLEncoder.encode(Build.VERSION.RELEASE, ENCODING));
		result.put(KEY_SDK_VERSION, URLEncoder.encode(AdConfig.SDK_VERSION, ENCODING));
		// Network type, operator, client id, device id and sdk id are stored exactly as received,
		// without URL encoding.
		result.put(KEY_NETWORK, DeviceUtils.getNetworkType(context));
		result.put(KEY_NET_OPERATOR, DeviceUtils.getNetworkOperator(context));
		// Emulators always send "Y", whatever test mode is set to.
		result.put(KEY_TEST, AdConfig.isTestMode() || DeviceUtils.isEmulator() ? "Y" : "N");
		result.put(KEY_CLIENT, clientId);

		// On an emulator there is no advertising id lookup and "dnt" is left out. When tracking is
		// limited, "devid" is omitted instead of being sent.
		if (DeviceUtils.isEmulator()) {
			result.put(KEY_DEVICE_ID, "emulator");
		} else {
			AdIdInfo idInfo = AdIdProvider.getInfo(context);
			if (idInfo.isTrackingLimited()) {
				result.put(KEY_DO_NOT_TRACK, "Y");
			} else {
				result.put(KEY_DO_NOT_TRACK, "N");
				result.put(KEY_DEVICE_ID, idInfo.getAdId());
			}
		}

		// AdFit이 저장하는 sdk id 정보이며 app 최초 광고 요청 시 생성하여 기기에 저장한다.
		// AdFit은 sdk id를 검색할 때 우선 기기에서 불러오기를 시도한다. sdk id를 불러오는데 실패할 경우 새로
		// sdk id를 생성한다.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sdkId = prefs.getString("adfit-sdkid", null);
		// An empty stored value counts as missing. The id is made once, as a hash of a random
		// UUID, and reused until the app's preferences are cleared. commit() writes synchronously,
		// so the id is saved before the map is returned.
		if (StringUtils.isEmpty(sdkId)) {
			sdkId = HashUtils.hash(UUID.randomUUID().toString(), "SHA-1");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("adfit-sdkid", sdkId);
			editor.commit();
		}

		result.put(KEY_SDK_ID, sdkId);

		// "r" is "R" while RequestState is active and "N" otherwise.
		result.put(KEY_REQUEST_RESULT, RequestState.getInstance().isActive() ? "R" : "N");

		return result;
	}

}
