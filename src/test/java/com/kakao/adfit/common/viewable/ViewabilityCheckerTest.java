/*
 * Robolectric tests run a ViewabilityChecker on a 400x200 view inside a visible activity and
 * record its listener callbacks in a shared list. Each test builds a view and passes it to start,
 * which lays the view out and launches the checker. The test then waits or runs for a set time
 * through TestHost and compares the recorded callbacks with the expected ones.
 */
package com.kakao.adfit.common.viewable;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.kakao.adfit.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityCheckerTest {

    /**
     * Holds one entry per listener callback in arrival order: "success " plus the tag list, or
     * "error". The checker's callbacks fill it and the test thread reads it.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Wall-clock time of the success callback, compared in the third test against the moment the
     * view was seen shown again.
     */
    private final AtomicLong succeededAt = new AtomicLong();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
    }

    private ViewabilityChecker start(View ad) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(ad, new FrameLayout.LayoutParams(400, 200));
        activity.setContentView(root);
        // Runs the pending main-looper work so the view is attached and laid out at 400x200 before
        // the checker starts.
        shadowOf(Looper.getMainLooper()).idle();

        ViewabilityChecker checker = new ViewabilityChecker.Builder(ad, new ViewabilityChecker.ViewableListener() {
            @Override
            public void onViewableSuccess(ArrayList<String> tags) {
                succeededAt.set(System.currentTimeMillis());
                results.add("success " + tags);
            }

            @Override
            public void onViewableError() {
                results.add("error");
            }
        }).addTag("http://t/vimp").setMinDuration(1000).setMinRatio(50).build();
        checker.start();
        return checker;
    }

    @Test
    public void viewShownLongEnoughSucceedsOnceAndEndsItsThread() throws Exception {
        ViewabilityChecker checker = start(new View(activity));
        TestHost.await(() -> !results.isEmpty());
        // Keeps running after the first success, so a repeated callback would show up as a second
        // entry and fail the exact-match assertion.
        TestHost.runFor(3000);
        assertEquals("[success [http://t/vimp]]", results.toString());
        // Reads the checker's thread field and passes only once that thread has ended after the
        // success.
        TestHost.await(() -> !checker.thread.isAlive());
    }

    @Test
    public void hiddenViewNeverSucceeds() throws Exception {
        View ad = new View(activity);
        ad.setVisibility(View.INVISIBLE);
        start(ad);
        // 8000 ms is far past the 1000 ms minimum, so an empty list means neither a success nor an
        // error was reported.
        TestHost.runFor(8000);
        assertEquals("[]", results.toString());
    }

    @Test
    public void viewHiddenDuringItsStreakStartsTheStreakAgain() throws Exception {
        AtomicBoolean seenHidden = new AtomicBoolean();
        AtomicLong seenAgainAt = new AtomicLong();
        // Notes when the checker's thread sees the view hidden, and then shown again.
        View ad = new View(activity) {
            @Override
            public boolean isShown() {
                boolean shown = super.isShown();
                // Only calls from off the main thread count, so the main looper's own isShown
                // calls do not set the flags.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    if (!shown) {
                        seenHidden.set(true);
                    } else if (seenHidden.get()) {
                        // compareAndSet from 0 keeps the first time the view is seen shown after
                        // being hidden and ignores later polls.
                        seenAgainAt.compareAndSet(0, System.currentTimeMillis());
                    }
                }
                return shown;
            }
        };
        start(ad);
        TestHost.runFor(1200);
        ad.setVisibility(View.INVISIBLE);
        // Waits until the checker's thread has actually observed the hidden view, so it cannot
        // miss the hide before the view is shown again.
        TestHost.await(seenHidden::get);
        ad.setVisibility(View.VISIBLE);
        TestHost.await(() -> !results.isEmpty());
        // For example, if the view was seen shown again at t, success must come at t + 1000 or
        // later, which shows the streak restarted rather than continuing from before the hide.
        assertTrue(succeededAt.get() - seenAgainAt.get() >= 1000);
    }
}
