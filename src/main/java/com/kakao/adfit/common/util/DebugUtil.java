/*
 * Shows a short toast with a message, but only when AdLog reports debug mode, the context is not
 * null and the message is not empty.
 */
package com.kakao.adfit.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.kakao.adfit.ads.AdLog;

/**
 * Debug messages for the app's developer: shown as a toast in debug mode only.
 */
public final class DebugUtil {

    private DebugUtil() {
    }

    public static void broadcastMsg(final Context context, final String message) {
        if (context == null || StringUtils.isEmpty(message) || !AdLog.isDebug()) {
            return;
        }
        // Posting to the main looper lets any thread call this method, since a toast has to be
        // shown from a looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
