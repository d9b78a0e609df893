/*
 * Process-wide holder of one Volley request queue and an image loader built on it, reached through
 * getInstance. The first Context passed in creates the instance; later calls ignore their argument
 * and return the same object.
 */
package com.kakao.adfit.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.kakao.adfit.common.volley.toolbox.StringRequest;
import com.kakao.adfit.common.volley.toolbox.Volley;

public class AdLoader {
	private final static String TAG = AdLoader.class.getSimpleName();

	private static AdLoader instance;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private final Context context;

	/**
	 * Synchronized so that concurrent first calls cannot create two instances, each with its own
	 * queue.
	 */
	public static synchronized AdLoader getInstance(Context context) {
		if (instance == null) {
			instance = new AdLoader(context);
		}
		return instance;
	}

	private AdLoader(Context context) {
		// VolleyLog.DEBUG is static, so this turns off Volley debug logging for the whole process.
		VolleyLog.DEBUG = false;
		this.context = context;
		requestQueue = getRequestQueue();
		
		imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
			// LruCache counts each entry as size 1 unless sizeOf is overridden, so at most 20
			// bitmaps are kept and the least recently used is evicted first.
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

	private RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public void request(String url){
		StringRequest req = new StringRequest(url, null, null);
		addToRequestQueue(req);
	}
}
