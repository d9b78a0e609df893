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
 * Builds the query parameters for an ad request. Most values are URL-encoded here. network,
 * netoperator, client, dnt, devid, sdkid and r are put as they are.
 */
public final class AdParameterBuilder {

    /**
     * Default Encoding
     */
    private static final String UTF8 = "UTF8";
    /**
     * ADFIT application ID
     */
    private static final String appid = "appid";
    /**
     * ADFIT application Name
     */
    private static final String appname = "appname";
    /**
     * ADFIT application version
     */
    private static final String appversion = "appversion";
    /**
     * ADFIT ad type
     */
    private static final String ct = "ct";
    /**
     * ADFIT device model
     */
    private static final String dev = "dev";
    /**
     * ADFIT OS type
     */
    private static final String os = "os";
    /**
     * ADFIT OS version
     */
    private static final String osver = "osver";
    /**
     * ADFIT SDK version
     */
    private static final String sdkver = "sdkver";
    /**
     * ADFIT network type of the device
     */
    private static final String network = "network";
    /**
     * ADFIT network operator of the device
     */
    private static final String netoperator = "netoperator";
    /**
     * ADFIT test mode
     */
    private static final String test = "test";
    /**
     * ADFIT client ID
     */
    private static final String client = "client";

    private static final String dnt = "dnt";
    private static final String r = "r";
    private static final String devid = "devid";

    private static final String sdkid = "sdkid";

    /**
     * Creating parameters
     *
     * @param context  Context
     * @param clientId client ID
     * @return param map
     * @throws IOException Unsupported encoding
     * @throws AdException An exception caused by the SDK.
     */
    public static Map<String, String> makeAdParams(Context context, String clientId) throws IOException, AdException {

        // clientId is checked before context, so a call with both null reports UNKNOWN_CLIENT_ID.
        if (clientId == null) {
            AdCommon.error(AdError.UNKNOWN_CLIENT_ID.toString());
            throw new AdException(AdError.UNKNOWN_CLIENT_ID);
        }
        if (context == null) {
            throw new AdException(AdError.SDK_EXCEPTION, "Context null");
        }

        HashMap<String, String> params = new HashMap<String, String>();

        // appid defaults to the package name.
        params.put(appid, URLEncoder.encode(context.getPackageName(), UTF8));
        params.put(appname, URLEncoder.encode(PackageUtils.getApplicationName(context), UTF8));
        params.put(appversion, URLEncoder.encode(PackageUtils.getApplicationVersion(context), UTF8));
        params.put(ct, "AA");
        params.put(dev, URLEncoder.encode(Build.MODEL, UTF8));
        params.put(os, URLEncoder.encode("Android", UTF8));
        params.put(osver, URLEncoder.encode(Build.VERSION.RELEASE, UTF8));
        params.put(sdkver, URLEncoder.encode(AdCommon.SDK_VERSION, UTF8));
        params.put(AdParameterBuilder.network, DeviceUtils.getNetworkMode(context));
        params.put(netoperator, DeviceUtils.getNetworkOperator(context));
        // An emulator always sends test=Y, even when test mode is off.
        final String adTestMode = AdCommon.isTestMode() || DeviceUtils.isEmulator() ? "Y" : "N";
        params.put(test, adTestMode);
        // Not encoded, so the caller must pass an id that is already URL-safe.
        params.put(client, clientId);

        // Debug builds may replace appid with the id from AdCommon.setAppId. A blank id keeps the
        // package name.
        if (BuildConfig.DEBUG) {
        	String releaseAppId  = AdCommon.getAppId();
        	if(StringUtils.isNotBlank(releaseAppId))
        		params.put(appid, URLEncoder.encode(releaseAppId, UTF8));
        }

        // for DNT & DEVID
        if (DeviceUtils.isEmulator()) {
            // On an emulator only DEVID is set, DNT is left out
            params.put(devid, "emulator");
        } else {
            // When DEVID is not emulator
            final AdvertisingId adId = AdvertisingIdFactory.getAdvertisingInfo(context);
            final boolean isLimitAdTracking = adId.isLimitAdTracking();
            if (isLimitAdTracking) {
                // dnt Y -> devid none
                params.put(dnt, "Y");
            } else {
                // dnt N -> devid yes
                params.put(dnt, "N");
                params.put(devid, adId.getAdvertisingId());
            }
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The sdkid is made once: a SHA-1 hash of a random UUID, stored under "adfit-sdkid" and
        // reused on later calls while the default preferences keep it. commit() writes
        // synchronously, so the id is saved before the parameters are returned.
        String sdkId = prefs.getString("adfit-sdkid", null);
        if (StringUtils.isBlank(sdkId)) {
            sdkId = HashUtils.getHash(UUID.randomUUID().toString(), "SHA-1");
            SharedPreferences.Editor edtr = prefs.edit();
            edtr.putString("adfit-sdkid", sdkId);
            edtr.commit();
        }
        params.put(AdParameterBuilder.sdkid, sdkId);
        // For R(rooting)
        params.put(r, RootingCheckFactory.checkItOut().getRooted() ? "R" : "N");

        return params;
    }
}
