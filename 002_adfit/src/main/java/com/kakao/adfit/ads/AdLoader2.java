/*
 * Base for ad loaders that take a server URL, add request parameters to it, send it through the
 * shared Volley queue, and hand the result to subclass hooks. A subclass implements load() and
 * calls request(url). sendRequest then builds the full URL with buildUrl, which adds device
 * metadata, the app id, the client id and an optional test flag, and wraps it in a StringRequest.
 * Successful responses reach handleResponse and failures reach handleError through the two
 * listener fields. setClientId must be called before any request, otherwise buildUrl throws and
 * handleError receives the error.
 */
package com.kakao.adfit.ads;

import android.content.Context;
import android.net.Uri;

import com.kakao.adfit.common.viewable.DeviceState;
import com.kakao.adfit.common.viewable.MetaDataReader;
import com.kakao.adfit.common.viewable.StringUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kakao.adfit.common.volley.toolbox.StringRequest;

public abstract class AdLoader2 {
	protected final String tag = this.getClass().getSimpleName();
	
	protected String clientId;
	
	protected String appId;
	
	private final static String TEST_TAG = "test";
	
	protected Context context;
	
	protected AdListener listener;
	
	boolean testMode = false;

	/**
	 * A null context fails here at once rather than later, when buildUrl or the queue first needs
	 * it.
	 */
	public AdLoader2(Context cxt) {
		if (cxt == null) {
			throw new IllegalStateException("Context null");
		}
		this.context = cxt;
	}
	
	public Context getContext() {
		return this.context;
	}
	
	public void setListener(AdListener listener) {
		this.listener = listener;
	}
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public void setTestMode(boolean testMode){
		this.testMode = testMode;
	}

	public abstract void load();

	abstract protected void handleResponse(String response);

	protected void request(String url) {
		sendRequest(url, responseListener, errorListener);
	}

	/**
	 * These adapters forward Volley callbacks to the abstract hooks, so subclasses implement only
	 * handleResponse and handleError.
	 */
	private Response.Listener<String> responseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			handleResponse(response);
		}
	};

	abstract protected void handleError(Exception ex);

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			handleError(error);
		}
	};

	/**
	 * If the URL cannot be built (for example, clientId is unset), no request is queued and the
	 * error listener is called.
	 */
	protected void sendRequest(String url, Response.Listener<String> responseListener,
			Response.ErrorListener errorListener) {
		String newUrl;
		try {
			newUrl = buildUrl(url);
			StringRequest req = new StringRequest(newUrl, responseListener, errorListener);

			AdLoader.getInstance(context).addToRequestQueue(req);

		} catch (AdLoadException e) {

			// AdLoadException.printStackTrace prints nothing, so the error log written in buildUrl
			// is the only record; the caller hears of the failure through the error listener.
			e.printStackTrace();
			errorListener.onErrorResponse(new VolleyError(e));
		}
	}

	public void onRequestUrl(String url) {
	}

	/**
	 * Any query already in url is kept and the parameters are appended after it. A metadata key is
	 * added only when StringUtils.isNotEmpty accepts its value, so the URL carries only the keys
	 * that have values.
	 */
	private String buildUrl(String url) throws AdLoadException {

		Uri.Builder b = Uri.parse(url).buildUpon();

		// The client id is checked before the context; sendRequest turns either failure into a
		// VolleyError for the error listener.
		if (clientId == null) {
			AdLog.logError(AdError.UNKNOWN_CLIENT_ID.toString());
			throw new AdLoadException(AdError.UNKNOWN_CLIENT_ID);
		}
		
	    if (context == null) {
	        throw new AdLoadException(AdError.SDK_EXCEPTION, "Context null");
	    }

		String[] keys = { "sdkver", "lmt", "adid", "dev", "os", "osver", "sdktype", "sdkid", "netoperator",
				"network", "r", "appversion", "appname" };
		
		for (String key : keys) {
			String v = MetaDataReader.getValue(context, key);
			if (StringUtils.isNotEmpty(v)) {
				b.appendQueryParameter(key, v);
			}
		}
		
		// A non-empty appId field takes precedence over the appid value read from metadata.
		if (StringUtils.isNotEmpty(appId)) {
			b.appendQueryParameter("appid", appId);
		} else {
			b.appendQueryParameter("appid", MetaDataReader.getValue(context, "appid"));
		}

		b.appendQueryParameter("id", clientId);
		// On an emulator the request is marked as test even when testMode is off; otherwise no
		// test parameter is sent at all.
		if (testMode || DeviceState.isEmulator()) {
			b.appendQueryParameter(TEST_TAG, "Y");
		}
		
		Uri u = b.build();
		return u.toString();
	}
}
