/*
 * A lazily created process-wide singleton that owns one Volley request queue and an image loader
 * backed by a 20-entry bitmap cache keyed by URL. Requests enter through addToRequestQueue. In
 * debug builds it also broadcasts a one-line summary of each request through DebugUtil. sendAsync
 * queues a string request to a tracking URL with null listeners, so its response is ignored.
 */
package com.kakao.adfit.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

import com.kakao.adfit.common.util.DebugUtil;
import com.kakao.adfit.common.util.StringUtils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.kakao.adfit.common.volley.toolbox.StringRequest;
import com.kakao.adfit.common.volley.toolbox.Volley;

public class AdHttpContext {

    private static final String LOGTAG = AdHttpContext.class.getSimpleName();

    private static AdHttpContext mInstance;
    private final Context mContext;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    /**
     * Synchronized so concurrent first calls build one instance. The context from the first call
     * is kept for the process lifetime, and later ones are ignored.
     */
    public static synchronized AdHttpContext getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AdHttpContext(context);
        }
        return mInstance;
    }

    private AdHttpContext(Context context) {
        VolleyLog.DEBUG = BuildConfig.DEBUG;
        this.mContext = context;
        this.mRequestQueue = getRequestQueue();
        this.mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
            // Without a sizeOf override, LruCache counts entries, so it holds at most 20 bitmaps
            // whatever their size.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * The constructor calls this before building the image loader, so both share the same queue.
     */
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);

        // The request is already queued at this point, so the early return for a blank URL only
        // skips the summary.
        if (BuildConfig.DEBUG) {
            String summary;
            final String url = req.getUrl();

            if (StringUtils.isBlank(url)) {
                AdCommon.debug(LOGTAG, "url is blank");
                return;
            }

            final Uri uri = Uri.parse(url);
            summary = uri.getScheme().toUpperCase() + " ";
            // Any method other than GET is labelled POST.
            summary += (req.getMethod() == Request.Method.GET ? "GET " : "POST ");
            summary += uri.getAuthority() + "\t";
            String dnt = uri.getQueryParameter("dnt");
            if (StringUtils.isNotBlank(dnt)) summary += "dnt=" + dnt + " ";
            String devid = uri.getQueryParameter("devid");
            if (StringUtils.isNotBlank(devid)) summary += "devid=" + devid;

            DebugUtil.broadcastMsg(this.mContext, summary);
        }
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void sendAsync(String trackUrl) {
        addToRequestQueue(new StringRequest(
                trackUrl,
                null,
                null
        ));
    }
}
