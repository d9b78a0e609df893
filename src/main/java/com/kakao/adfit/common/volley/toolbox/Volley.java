/*
 * Builds and starts a Volley RequestQueue that caches to disk in a "volley" folder under the app's
 * cache directory and sends requests through the given HTTP stack, or through a HurlStack when
 * none is given.
 */
package com.kakao.adfit.common.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class Volley
{
    private static final String CACHE_DIR_NAME = "volley";
    
    public static RequestQueue newRequestQueue(Context context, HttpStack stack)
    {
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        
        if(stack == null)
            stack = new HurlStack();
            
        BasicNetwork network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        // start launches the cache and network dispatcher threads; each call creates a separate
        // queue with its own threads.
        queue.start();
        return queue;
    }
    
    public static RequestQueue newRequestQueue(Context context)
    {
        return newRequestQueue(context, null);
    }
}
