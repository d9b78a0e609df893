/*
 * Helpers that put the Robolectric host into a device-like state and advance time for the SDK
 * under test. device sets permissions, battery and network, and it must run before the SDK reads
 * them. await and runFor move the main looper's clock and also sleep in real time, so work on the
 * SDK's own threads can progress. recording and failed produce the same event strings, so a test
 * can compare the recorded list with failed(...) as text.
 */
package com.kakao.adfit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.kakao.adfit.ads.AdError;
import com.kakao.adfit.ads.AdListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: a device network, and time for the SDK's threads and main looper. */
public final class TestHost {

    private TestHost() {
    }

    /**
     * A device's state: a connected network (Robolectric's default has no type name) and the
     * sticky battery broadcast that every device has; the permissions the manifest asks for.
     */
    public static void device(boolean wifi) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The broadcast is sticky, so a receiver registered later still gets this battery intent
        // at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        // The type name matches the type chosen above, "WIFI" or "MOBILE".
        ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /** Runs the main looper and its clock until the condition holds, for at most 250 steps. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 steps, each of 50 ms looper time and 10 ms real sleep: 12.5 s on the looper
        // clock and about 2.5 s of wall time before giving up.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // A last idle runs tasks that are already due; a condition still false then fails the test
        // with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Runs the main looper and its clock for the given time. A quarter of it passes for real too,
     * as the SDK's visibility checks time their streaks with the wall clock.
     */
    public static void runFor(int millis) throws InterruptedException {
        // Remainders under 100 ms are dropped: runFor(4000) makes 40 steps, giving 4 s of looper
        // time and 1 s of sleep, while runFor(50) does nothing.
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    /** An app's listener that writes down each callback. */
    public static AdListener recording(final List<String> events) {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdFailed(int errCode) {
                events.add("failed:" + errCode);
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }
        };
    }

    /** What {@link #recording} writes down for these failures, in order. */
    public static String failed(AdError... errors) {
        List<String> events = new ArrayList<>();
        for (AdError error : errors) {
            events.add("failed:" + error.getErrorCode());
        }
        // List.toString gives the bracketed, comma-separated form, which matches events.toString()
        // in the tests.
        return events.toString();
    }
}
