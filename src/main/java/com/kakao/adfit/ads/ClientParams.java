/*
 * Builds the key/value parameters for an ad request from the app's package data, device and
 * network state, advertising-id status, and a random SDK id that is stored in the default
 * SharedPreferences. It checks clientId and then context, fills a new map on every call, and
 * returns it to the caller.
 */
package com.kakao.adfit.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.kakao.adfit.common.util.AdvertisingId;
import com.kakao.adfit.common.util.AdvertisingIdFactory;
import com.kakao.adfit.common.util.PackageUtils;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.HashUtils;
import com.kakao.adfit.common.util.RefreshSettings;
import com.kakao.adfit.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ClientParams {

	

	private static final String KEY_SDK_VERSION = "sdkver";
	private static final String KEY_APP_ID = "appid";
	private static final String KEY_APP_NAME = "appname";
	private static final String KEY_APP_VERSION = "appversion";
	private static final String KEY_CONTENT_TYPE = "ct";
	private static final String KEY_DEVICE_MODEL = "dev";
	private static final String KEY_OS = "os";
	private static final String KEY_OS_VERSION = "osver";
	private static final String KEY_TEST = "test";
	private static final String KEY_CLIENT = "client";
	private static final String KEY_DEVICE_ID = "devid";
	private static final String KEY_DNT = "dnt";
	private static final String KEY_SDK_ID = "sdkid";
	private static final String KEY_NETWORK = "network";
	private static final String KEY_NET_OPERATOR = "netoperator";
	private static final String KEY_REFRESH = "r";
	
	/**
	 * Values are returned as they are, not URL-encoded: the caller encodes each one once. HashMap
	 * gives no key order.
	 */
	public static Map<String, String> buildRequestParams(Context context, String clientId)
			throws AdLoadException {

		
	    // clientId is checked first, so when both arguments are null the error is
	    // UNKNOWN_CLIENT_ID.
	    if (clientId == null) {
	        AdLog.logError(AdError.UNKNOWN_CLIENT_ID.toString());
	        throw new AdLoadException(AdError.UNKNOWN_CLIENT_ID);
	    }
	    
	    if (context == null) {
	        throw new AdLoadException(AdError.SDK_EXCEPTION, "Context null");
	    }
	    
		Map<String, String> params = new HashMap<String, String>();

		params.put(KEY_APP_ID, context.getPackageName());
		params.put(KEY_APP_NAME, PackageUtils.getApplicationName(context));
		params.put(KEY_APP_VERSION, PackageUtils.getApplicationVersion(context));
		params.put(KEY_CONTENT_TYPE, "AA");
		params.put(KEY_DEVICE_MODEL, android.os.Build.MODEL);
		params.put(KEY_OS, "Android");
		params.put(KEY_OS_VERSION, android.os.Build.VERSION.RELEASE);
		params.put(KEY_SDK_VERSION, AdLog.SDK_VERSION);
		params.put(KEY_NETWORK, DeviceUtils.getNetworkMode(context));
		params.put(KEY_NET_OPERATOR, DeviceUtils.getNetworkOperator(context));
		// test is always present: Y when AdLog debug is on or the device is an emulator, otherwise
		// N.
		params.put(KEY_TEST, (AdLog.isDebug() || DeviceUtils.isEmulator()) ? "Y" : "N");

		params.put(KEY_CLIENT, clientId);

		// On an emulator the advertising-id lookup is skipped and no dnt key is sent. On a device
		// with limited ad tracking, dnt is Y and devid is left out, so the advertising id is not
		// sent.
		if (DeviceUtils.isEmulator()) {
			params.put(KEY_DEVICE_ID, "emulator");
		} else {
			AdvertisingId idInfo = AdvertisingIdFactory.getAdvertisingInfo(context);
			if (idInfo.isLimitAdTracking()) {
				params.put(KEY_DNT, "Y");
			} else {
				params.put(KEY_DNT, "N");
				params.put(KEY_DEVICE_ID, idInfo.getAdvertisingId());
			}
		}
		// The sdk id is created only once: a SHA-1 hash (through HashUtils) of a random UUID,
		// saved under adfit-sdkid. commit writes it synchronously, so later calls read the same
		// value until the app data is cleared.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sdkId = prefs.getString("adfit-sdkid", null);
		if(StringUtils.isEmpty(sdkId)) {
			sdkId = HashUtils.getHash(UUID.randomUUID().toString(), "SHA-1");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("adfit-sdkid", sdkId);
			editor.commit();
		}
		
		params.put(KEY_SDK_ID, sdkId);
		
		// r is R when the RefreshSettings singleton reports a refresh request, otherwise N.
		params.put(KEY_REFRESH, RefreshSettings.getInstance().isRefreshRequest() ? "R" : "N"); 

		return params;
	}
}
