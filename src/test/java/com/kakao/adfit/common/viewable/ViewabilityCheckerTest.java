package com.kakao.adfit.common.viewable;

import android.app.Activity;
import android.os.Looper;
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
public class ViewabilityCheckerTest {

    private final List<String> results = new ArrayList<>();

    private View start(int visibility) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        FrameLayout root = new FrameLayout(activity);
        View ad = new View(activity);
        ad.setVisibility(visibility);
        root.addView(ad, new FrameLayout.LayoutParams(400, 200));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        new ViewabilityChecker.Builder(ad, new ViewabilityChecker.ViewableListener() {
            @Override
            public void onViewableSuccess(ArrayList<String> tags) {
                results.add("success " + tags);
            }

            @Override
            public void onViewableError() {
                results.add("error");
            }
        }).addTag("http://t/vimp").setMinDuration(1000).setMinRatio(50).build().start();
        return ad;
    }

    @Test
    public void viewShownLongEnoughSucceedsOnce() throws Exception {
        start(View.VISIBLE);
        TestHost.await(() -> !results.isEmpty());
        TestHost.runFor(3000);
        assertEquals("[success [http://t/vimp]]", results.toString());
    }

    @Test
    public void hiddenViewNeverSucceeds() throws Exception {
        start(View.INVISIBLE);
        TestHost.runFor(8000);
        assertEquals("[]", results.toString());
    }
}
