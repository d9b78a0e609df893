/*
 * Common base for the ad managers. Subclasses implement loadAd and call requestAd with their
 * endpoint, which appends the client parameters and queues a string request on the shared request
 * queue. The answer body goes to onSuccess; a parameter-building failure or a network error goes
 * to onError. Test mode and the custom id are passed on to AdCommon, so they reach beyond this one
 * instance.
 */
package com.kakao.adfit.ads;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kakao.adfit.common.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Base of the ad managers: keeps the context, listener and request settings, sends the ad request
 * with the client parameters and hands its answer to {@link #onSuccess(String)} or
 * {@link #onError(Exception)}.
 */
public abstract class AbsAd {

    protected final Context mContext;

    protected AdListener adListener;

    protected String clientId;

    public AbsAd(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setTestMode(boolean testMode) {
        AdCommon.setTestMode(testMode);
    }

    /**
     * An id that debug builds send as the app id.
     */
    public void setCustomId(String customId) {
        AdCommon.setAppId(customId);
    }

    public abstract void loadAd();

    protected abstract void onSuccess(String response);

    protected abstract void onError(Exception e);

    /**
     * The parameters come URL-encoded from {@link AdParameterBuilder}, so they are joined as they
     * are.
     */
    protected void requestAd(String url) {
        StringBuilder requestUrl = new StringBuilder(url);
        try {
            char separator = url.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, String> param : AdParameterBuilder.makeAdParams(mContext, clientId).entrySet()) {
                requestUrl.append(separator).append(param.getKey()).append('=').append(param.getValue());
                separator = '&';
            }
        } catch (Exception e) {
            // A failure while building parameters is reported through onError, and no request is
            // queued.
            onError(e);
            return;
        }

        AdHttpContext.getInstance(mContext).addToRequestQueue(new StringRequest(requestUrl.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error);
                    }
                }));
    }
}
