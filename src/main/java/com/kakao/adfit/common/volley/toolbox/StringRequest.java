/*
 * A Volley request that decodes the response body into a String and passes it to a
 * Response.Listener, with response caching turned off from the constructor on.
 */
package com.kakao.adfit.common.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class StringRequest extends Request
{
    private final Response.Listener<String> listener;
    
    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        this.listener = listener;
        setShouldCache(false);
    }
    
    public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        // Method 0 is Volley's Request.Method.GET.
        this(0, url, listener, errorListener);
    }
    
    protected void notifyResponse(String response)
    {
        // With a null listener the decoded response is dropped.
        if(this.listener != null)
            this.listener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        String parsed;

        try
        {
            // The charset comes from the Content-Type header, and Volley's parseCharset defaults
            // to ISO-8859-1; a charset name Java does not support falls back to the platform
            // default.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        }
        catch (UnsupportedEncodingException e)
        {
            parsed = new String(response.data);
        }

        // Cache headers are still parsed into the entry, although setShouldCache(false) keeps it
        // out of the cache.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
    
    @Override
    protected void deliverResponse(Object response)
    {
        notifyResponse((String) response);
    }
}
