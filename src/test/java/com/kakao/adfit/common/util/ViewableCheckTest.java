/*
 * Tests the viewable check, which calls back once an ad view has shown at least 50 % of its area
 * for 1000 ms. The check runs on its own thread. The tests cover a view that is shown and succeeds
 * exactly once, a view whose context is not an Activity and gets the error callback, and a view
 * hidden under another view that gets no callback at all.
 */
package com.kakao.adfit.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import com.kakao.adfit.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewableCheckTest {

    /**
     * Both callbacks append here. JUnit makes a new test instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> results = new ArrayList<>();

    /** An ad view, optionally covered by a view drawn above it, checked for 50 % over 1 s. */
    private ViewableCheck start(boolean covered) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        FrameLayout root = new FrameLayout(activity);
        View ad = new View(activity);
        // A 400x200 ad. The cover has the same size and is added after it, so in the FrameLayout
        // it is drawn on top of the ad.
        root.addView(ad, new FrameLayout.LayoutParams(400, 200));
        if (covered) {
            View cover = new View(activity);
            cover.setBackgroundColor(Color.BLACK);
            root.addView(cover, new FrameLayout.LayoutParams(400, 200));
        }
        activity.setContentView(root);
        // Runs layout first so the ad has its size and position before the check starts.
        shadowOf(Looper.getMainLooper()).idle();
        return check(ad);
    }

    private ViewableCheck check(View ad) {
        ViewableCheck check = new ViewableCheck.Builder(ad, new ViewableCheck.ViewableCallback() {
            @Override
            public void onViewableSuccess(ArrayList<String> urls) {
                results.add("success " + urls);
            }

            @Override
            public void onViewableError() {
                results.add("error");
            }
        }).vimpUrl("http://t/viewable").exposeArea(50).exposeTime(1000).build();
        check.start();
        return check;
    }

    @Test
    public void viewShownLongEnoughSucceedsOnceAndEndsItsThread() throws Exception {
        ViewableCheck check = start(false);
        TestHost.await(() -> !results.isEmpty());
        // Runs 3 s past the first result to show that no second callback arrives, and then waits
        // for the check's thread to end.
        TestHost.runFor(3000);
        assertEquals("[success [http://t/viewable]]", results.toString());
        TestHost.await(() -> !check.mThread.isAlive());
    }

    @Test
    public void viewOfAContextThatIsNotAnActivityGetsTheErrorCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        check(new View(new ContextThemeWrapper(activity, 0)));
        // Checked straight after start() with no waiting, so for a context that is not an Activity
        // the error comes at once.
        assertEquals("[error]", results.toString());
    }

    @Test
    public void coveredViewNeverSucceeds() throws Exception {
        start(true);
        // Even after 8 s the covered view gets neither success nor error.
        TestHost.runFor(8000);
        assertEquals("[]", results.toString());
    }
}
