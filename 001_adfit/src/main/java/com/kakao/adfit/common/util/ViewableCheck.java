/*
 * Decides whether an ad view has stayed on screen long enough to count as viewed, and reports that
 * through a callback. A Builder sets the thresholds and the URL list. start() launches a
 * background HandlerThread whose Handler runs the check loop, then adds a 1x1 transparent
 * StatusCheckView to the target's root so that window attach, detach, focus and screen-on events
 * send MSG_START, MSG_CHECK, MSG_PAUSE and MSG_FINISH to that handler. Each MSG_CHECK tests
 * screen, lock, visibility, on-screen area and coverage by views drawn above the target, times the
 * unbroken exposure, and reschedules itself until exposeTime is reached; then it calls
 * onViewableSuccess and finishes. Static helpers compute the same ratios for any view.
 */
package com.kakao.adfit.common.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.kakao.adfit.ads.AdCommon;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.common.report.MobileReportLibrary;

import java.util.ArrayList;
import java.util.Arrays;

public class ViewableCheck {

    private static final String LOGTAG = "ViewableCheck";

    /**
     * Message codes handled by the Handler created in start(). The StatusCheckView lifecycle
     * callbacks, its screen-on receiver and stop() send them.
     */
    private static final int MSG_START = 0;
    private static final int MSG_CHECK = 1;
    private static final int MSG_PAUSE = 2;
    private static final int MSG_FINISH = 3;

    /**
     * Defaults: 1000 ms of exposure, a 500 ms poll and a 0.5 area share. The 200x50 minimum size
     * is in dp and the Builder converts it to pixels.
     */
    private static final int MIN_EXPOSED_TIME = 1000;
    private static final int MIN_CHECK_INTERVAL = 500;
    private static final double MIN_EXPOSED_AREA = 0.5;
    private static final int MIN_WIDTH = 200;
    private static final int MIN_HEIGHT = 50;

    /**
     * checkInterval is derived from exposeTime in Builder.exposeTime. The default exposeArea of
     * 0.5 means more than half the view must be on screen, because isVisibilityOk compares with a
     * strict greater-than.
     */
    private int exposeTime = MIN_EXPOSED_TIME;
    private double exposeArea = MIN_EXPOSED_AREA;
    private int checkInterval =  MIN_CHECK_INTERVAL;
    /**
     * These are pixel values. They are -1 when the view had no context, and then the size test
     * always passes.
     */
    private int minWidth;
    private int minHeight;
    private ArrayList<String> vimpUrls = new ArrayList<String>();

    /**
     * Lock held while checkView is created, read for its Activity, and removed. The UI thread and
     * the handler thread both touch it.
     */
    Object syncObject = new Object();
    private View targetView;
    private ViewableCallback callback;
    /**
     * -1 means no exposure streak is running. The first passing check sets it. Pause, finish, a
     * lock, a hidden target or a failed visibility test reset it.
     */
    private long startExposedTime = -1;
    ViewableThread mThread;
    Handler mHandler;
    StatusCheckView checkView;

    /**
     * Downsampling factor for the coverage grid: each cell stands for an 8x8 pixel block.
     */
    private static final int REDUCE = 8;

    /**
     * The thread name gets the current millis mod 1000 as a suffix. checkIntersectArea also uses
     * this name as a fallback tag for the target. Priority 10 is the Android background thread
     * priority value.
     */
    class ViewableThread extends HandlerThread {
        public ViewableThread(String name) {
            this(name, 10);
        }

        private ViewableThread(String name, int priority) {
            super(name + System.currentTimeMillis() % 1000, priority);
        }
    }

    /**
     * Instances are only created through Builder.
     */
    private ViewableCheck() {
    }

    /**
     * Mutates one ViewableCheck in place; build() hands back that same instance each time.
     */
    public static class Builder {

        ViewableCheck VC;

        public Builder(View v, ViewableCallback cb) {
            VC = new ViewableCheck();
            VC.minWidth = pixelFromDp(v.getContext(), MIN_WIDTH);
            VC.minHeight = pixelFromDp(v.getContext(), MIN_HEIGHT);
            VC.vimpUrls.clear();
            target(v);
            callback(cb);
        }

        public Builder target(View v) {
            VC.targetView = v;
            return this;
        }

        public Builder callback(ViewableCallback callback) {
            VC.callback = callback;
            return this;
        }

        public Builder exposeTime(int time) {
            VC.exposeTime = time;
            // One fifth of the exposure time, floored at 500 ms. For example 3000 gives 600, and
            // 2000 gives 400, which is raised to 500.
            VC.checkInterval = (time / 5); // check count 5
            if (VC.checkInterval < MIN_CHECK_INTERVAL) {
                VC.checkInterval = MIN_CHECK_INTERVAL;
            }
            return this;
        }

        public Builder exposeArea(int percent) {
            // Converts a percentage to a fraction, e.g. 50 becomes 0.5. build() resets values
            // outside 0..1.
            VC.exposeArea = (double) percent / (double) 100;
            return this;
        }

        public Builder minWidth(int pixel) {
            VC.minWidth = pixel;
            return this;
        }

        public Builder minHeight(int pixel) {
            VC.minHeight = pixel;
            return this;
        }

        public Builder vimpUrl(String url) {
            // A URL already in the list is ignored. The list itself is what onViewableSuccess
            // receives.
            if (!VC.vimpUrls.contains(url)) { // 중복불가
                VC.vimpUrls.add(url);
            }
            return this;
        }

        /**
         * Truncates dp times density. For example 200 dp at density 2.75 gives 550 px.
         */
        private int pixelFromDp(Context context, int dp) {
            if (context == null) {
                return -1;
            }
            DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
            return (int) (dp * outMetrics.density);
        }

        public ViewableCheck build() {
            // An out-of-range share becomes 0, so any positive on-screen ratio passes the area
            // test.
            if (VC.exposeArea < 0 || VC.exposeArea > 1) {
                VC.exposeArea = 0;
            }
            AdCommon.debug(getClass().getSimpleName(), VC.exposeArea + "," + VC.exposeTime + "," + VC.minWidth + "," + VC.minHeight + "," + VC.checkInterval);
            return VC;
        }
    }

    /**
     * A 1x1 sentinel placed in the target's window. Only its lifecycle callbacks matter: they turn
     * window and screen events into handler messages.
     */
    class StatusCheckView extends View {

        public StatusCheckView(Context context) {
            super(context);
        }

        @Override
        public void onWindowFocusChanged(boolean b) {
            super.onWindowFocusChanged(b);
            AdCommon.debug(LOGTAG, "onWindowFocusChanged = " + b);
            // Gaining focus queues an immediate check. Losing it pauses, which cancels pending
            // checks and resets the streak.
            if (b) {
                sendMessage(MSG_CHECK);
            } else {
                sendMessage(MSG_PAUSE);
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The receiver is registered here and unregistered in onDetachedFromWindow, so each
            // attach is paired with a detach.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            getContext().registerReceiver(receiver, filter);

            AdCommon.debug(LOGTAG, "onAttachedToWindow");
            // Queues the first check once the sentinel is attached to the window.
            sendMessage(MSG_START);
        }

        @Override
        public void onDetachedFromWindow() {
            AdCommon.debug(LOGTAG, "onDetachedFromWindow");
            // Unregisters the receiver registered on attach, then asks the handler to finish.
            getContext().unregisterReceiver(receiver);
            sendMessage(MSG_FINISH);
            super.onDetachedFromWindow();
        }

        /**
         * Wakes the check loop after the screen turns on, but only while the sentinel is shown.
         * Screen-off needs no broadcast, because MSG_CHECK itself pauses when the screen is off.
         */
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case Intent.ACTION_SCREEN_ON:
                        if (StatusCheckView.this.isShown()) {
                            sendMessage(MSG_CHECK);
                        }
                        break;
                }
            }
        };

    }

    /**
     * Messages sent before start() has created the handler are dropped.
     */
    private void sendMessage(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    private boolean isValidTarget() {
        if (targetView == null) {
            return false;
        }

        Context context = targetView.getContext();
        if (context == null) {
            return false;
        }

        // An Activity context is required. releaseStatusCheckView casts the status view's context
        // to Activity, and MSG_CHECK reads the Activity's window flags.
        if (context instanceof Activity) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The same rule as the instance check, usable before a ViewableCheck is built.
     */
    public static boolean isValidTarget(View v) {
        if (v == null) {
            return false;
        }

        Context context = v.getContext();
        if (context == null) {
            return false;
        }

        if (context instanceof Activity) {
            return true;
        } else {
            return false;
        }
    }

    private void addStatusCheckView() {
        if (!isValidTarget()) {
            return;
        }

        Context context = targetView.getContext();
        // The root view is cast to ViewGroup. Adding the sentinel there fires its
        // onAttachedToWindow, which sends MSG_START, once the root is attached.
        ViewGroup content = (ViewGroup) targetView.getRootView();
        synchronized (syncObject) {
            checkView = new StatusCheckView(context);
            // A 1x1 transparent size keeps the sentinel effectively invisible while it still gets
            // window callbacks.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);
            checkView.setLayoutParams(params);
            checkView.setBackgroundColor(Color.TRANSPARENT);
            content.addView(checkView);
        }
    }

    /**
     * Called on the handler thread for MSG_FINISH. View removal must run on the UI thread, so it
     * is posted through the sentinel's Activity. If checkView is already null, nothing is posted.
     */
    private void releaseStatusCheckView() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (syncObject) {
                    if (checkView != null) {
                        try {
                            ViewGroup content = (ViewGroup) checkView.getRootView();
                            if (content != null) {
                                content.removeView(checkView);
                            }
                            checkView = null;
                        } catch (Exception e) {
                            MobileReportLibrary.getInstance().sendCrashReport(e);
                        }
                    }
                }
            }
        };

        Activity activity = null;
        synchronized (syncObject) {
            if (checkView != null) {
                // The cast relies on the sentinel having been created with the target's Activity
                // context.
                activity = (Activity) checkView.getContext();
            }
        }
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    public void start() {
        AdCommon.debug(LOGTAG, "ViewableCheck start");

        // An invalid target is reported through onViewableError on the caller's thread, and no
        // thread is started.
        if (!isValidTarget()) {
            AdCommon.error("Incorrect View or Context");
            if (callback != null) {
                callback.onViewableError();
            }
            return;
        }

        // mThread is never set back to null, so calling start() again on the same instance does
        // nothing.
        if (mThread == null) {
            mThread = new ViewableThread("VT");
            mThread.start();
            mHandler = new Handler(mThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    AdCommon.debug(LOGTAG, mThread.getName() + " Message received = " + msg.what);

                    // Messages are ignored until addStatusCheckView has set checkView, and again
                    // after the release has nulled it.
                    if (checkView == null) {
                        return;
                    }
                    switch (msg.what) {
                        case MSG_START:
                            // Prevents a second check chain when MSG_START arrives while a check
                            // is already queued.
                            if (!hasMessages(MSG_CHECK)) {
                                sendEmptyMessageDelayed(MSG_CHECK, 0);
                            }
                            break;
                        case MSG_CHECK:
                            // Drops any queued check so that only one delayed check chain exists
                            // at a time.
                            removeMessages(MSG_CHECK);
                            Context context = targetView.getContext();
                            if (!DeviceUtils.isScreenOn(context)) {
                                mHandler.sendEmptyMessage(MSG_PAUSE);
                                return;
                            }
                            boolean isLocked = DeviceUtils.isLocked(context);
                            // An Activity shown over the keyguard counts as unlocked even when the
                            // device reports a lock.
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                                if (params != null) {
                                    int flag = params.flags;
                                    if ((flag & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0) {
                                        isLocked = false;
                                    }
                                }
                            }
                            if (isLocked || !targetView.isShown()) {
                                // wait
                                int interval = (checkInterval * 5);
                                if (interval < 1000) {
                                    interval = 1000;
                                }
                                // Exposure must be continuous, so the streak starts again.
                                startExposedTime = -1;
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK, interval);
                                return;
                            }
                            // Success runs the callback on the handler thread, then stop() queues
                            // MSG_FINISH so no further checks run.
                            if (isViewable()) {
                                if (callback != null) {
                                    callback.onViewableSuccess(vimpUrls);
                                }
                                stop();
                            } else {
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK, checkInterval);
                            }
                            break;
                        case MSG_PAUSE:
                            // After a pause nothing is rescheduled. Checking resumes only on a
                            // MSG_CHECK from regained focus or a screen-on broadcast.
                            removeMessages(MSG_CHECK);
                            startExposedTime = -1;
                            break;
                        case MSG_FINISH:
                            // Posts the sentinel removal, clears every pending message and quits
                            // the looper.
                            releaseStatusCheckView();
                            removeCallbacksAndMessages(null);
                            startExposedTime = -1;
                            mThread.quit();
                            break;
                    }
                }
            };
            addStatusCheckView();
        }
    }

    public void stop() {
        AdCommon.debug(LOGTAG, "send finish message");
        // Works from any thread, and does nothing before start() has created the handler.
        sendMessage(MSG_FINISH);
    }

    /**
     * Times the unbroken run of passing visibility checks. With exposeTime 1000 and a 500 ms
     * interval, a pass at t starts the streak, t+500 gives 500 and false, and t+1000 returns true.
     * An exception is reported and counts as not viewable.
     */
    private boolean isViewable() {
        try {
            if (!isVisibilityOk(targetView)) {
                startExposedTime = -1;
                return false;
            }
            long current = System.currentTimeMillis();
            if (startExposedTime < 0) {
                startExposedTime = current;
            }

            long time = (current - startExposedTime);
            if (time < exposeTime) {
                return false;
            }
            AdCommon.debug(LOGTAG, "Viewability OK : " + mThread.getName());
            return true;
        } catch (Exception e) {
            MobileReportLibrary.getInstance().sendCrashReport(e);
        }
        return false;
    }

    public boolean isVisibilityOk(View v) {
        double ratio = -1;
        // Ratio is the visible rect, clipped to the screen, over the full view size. Example: a
        // 1080x300 view visible from y=1800 to 2100 on a 2000 px screen gets height 200 and ratio
        // 0.667.
        if (v != null && v.isShown()) {
            int screenHeight = AndroidUtils.getScreenHeight(v.getContext());
            int screenWidth = AndroidUtils.getScreenWidth(v.getContext());

            Rect r = new Rect();
            v.getGlobalVisibleRect(r);

            int width = r.width();
            if (r.right > screenWidth) {
                width = screenWidth - r.left;
            }
            int height = r.height();
            if (r.bottom > screenHeight) {
                height = screenHeight - r.top;
            }

            int viewWidth = v.getWidth();
            int viewHeight = v.getHeight();

            // An unmeasured view leaves ratio at -1, which fails the area test.
            if (viewWidth > 0 && viewHeight > 0) {
                ratio = (double) (width * height) / (double) (viewWidth * viewHeight);
            }

            if (ratio > exposeArea && height >= minHeight && width >= minWidth) {
                AdCommon.debug(LOGTAG, "isVisibility OK, ratio = " + ratio);
                long startTime = System.currentTimeMillis();
                // The coverage check is run on targetView. It needs at least half of the grid
                // cells not covered by views drawn above it.
                double result = checkViewable(targetView, REDUCE);
                AdCommon.debug(LOGTAG, "check intersect area =" + result + ", " + (System.currentTimeMillis() - startTime));
                if (result < 0.5) {
                    return false;
                }
                return true;
            }
        }
        AdCommon.debug(LOGTAG, "isVisibility NOK : " + (v != null && v.isShown()) + " ratio =" + ratio);
        return false;
    }

    // 현재 View의 가시 영역 판단 반환 값 0.0 ~ 1.0 (실패 시 -1)
    public double checkIntersectArea(View target, int reduceFactor) {
        Rect targetRect = new Rect();
        target.getGlobalVisibleRect(targetRect);

        if (!isValidRect(targetRect)) {
            return 0.0;
        }

        // Grid size in cells. For example a 1080x300 rect with factor 8 gives 135 by 37 cells.
        int width = (targetRect.right - targetRect.left) / reduceFactor;
        int height = (targetRect.bottom - targetRect.top) / reduceFactor;

        if (width <= 0 || height <= 0) {
            return 0.0;
        }

        boolean[][] interSect = new boolean[width][height];

        for (int i = 0; i < width; i++) {
            Arrays.fill(interSect[i], false);
        }

        try {
            // An exception while marking cells makes the result -1.
            checkIntersectArea((ViewGroup) target.getRootView(), target, interSect, reduceFactor);
        } catch (Exception e) {
            return -1;
        }
        int interSectedPixel = 0;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                if (interSect[i][j]) {
                    interSectedPixel++;
                }
            }
        }
        int area = width * height;
        // Fraction of cells left uncovered. For example 1000 covered out of 4995 gives about 0.80.
        double result = (double) (area - interSectedPixel) / (double) area;
        return result;
    }

    /**
     * Rejects rects lying fully left of, above, right of or below the screen. With a null rect or
     * no target it returns true.
     */
    private boolean isValidRect(Rect r) {
        if (r != null && targetView != null) {
            Context context = targetView.getContext();
            if (r.right <= 0) {
                return false;
            }
            if (r.bottom <= 0) {
                return false;
            }
            int screenWidth = AndroidUtils.getScreenWidth(context);
            if (r.left >= screenWidth) {
                return false;
            }
            int screenHeight = AndroidUtils.getScreenHeight(context);
            if (r.top >= screenHeight) {
                return false;
            }
        }
        return true;
    }

    // target을 가리는 뷰의 영역을 interSect에 표시하고, 겹치는 뷰의 개수를 반환
    public int checkIntersectArea(ViewGroup viewGroup, View target, boolean[][] interSect, int reduceFactor) {
        if (viewGroup == null || target == null) {
            return 0;
        }

        // Gives the target an id if it has none, so it can be found through findViewById in each
        // child subtree.
        int targetId = target.getId();
        if (targetId == View.NO_ID) {
            targetId = R.id.adfit_viewable_id;
            target.setId(targetId);
        }

        // Falls back to the thread name as a tag when the target has no tag. The cast assumes any
        // existing tag is a String.
        String tag = (String) target.getTag();
        if (StringUtils.isBlank(tag)) {
            tag = mThread.getName();
            target.setTag(tag);
        }

        Rect targetRect = new Rect();
        target.getGlobalVisibleRect(targetRect);

        int interSectCount = 0;

        // Finds the child whose subtree holds the target. Children from that index on are drawn
        // later and can cover it; if no child holds it, index stays 0 and every child is scanned.
        int index = 0;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            View finded = child.findViewById(targetId);
            // If the id lookup finds a different view, for example one sharing the id, the tag
            // lookup is tried instead.
            if (finded != target) {
                finded = child.findViewWithTag(tag);
            }

            if (finded == target) {
                index = i;
            }
        }

        for (int i = index; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            if (child == target) {
                continue;
            }

            if (!child.isShown()) {
                continue;
            }
            View finded = null;
            if (child instanceof ViewGroup) {
                finded = child.findViewById(targetId);
                if (finded != target) {
                    finded = child.findViewWithTag(tag);
                }
                if (finded != target) {
                    finded = null;
                }
            }

            // The branch holding the target is searched recursively. Any other shown child marks
            // its overlap with the target's rect.
            if (finded != null) {
                interSectCount += checkIntersectArea((ViewGroup) child, target, interSect, reduceFactor);
            } else {
                Rect r = new Rect();
                child.getGlobalVisibleRect(r);

                Rect interRect = new Rect();
                boolean inter = interRect.setIntersect(r, targetRect);
                if (inter) {
                    // Pixel offsets into the target are converted to cell indices by integer
                    // division. For example an overlap 40 px into the target with factor 8 starts
                    // at column 5.
                    int startCol = (interRect.left - targetRect.left) / reduceFactor;
                    int endCol = (interRect.right - targetRect.left) / reduceFactor;
                    int startRow = (interRect.top - targetRect.top) / reduceFactor;
                    int endRow = (interRect.bottom - targetRect.top) / reduceFactor;
                    for (int col = startCol; col < endCol; col++) {
                        try {
                            Arrays.fill(interSect[col], startRow, endRow, true);
                        } catch (Exception e) {
                            throw e;
                        }
                    }
                    interSectCount++;
                }
            }
        }

        return interSectCount;
    }

    /**
     * Uses the default 8-pixel cell size.
     */
    public static double checkViewable(View v) {
        return checkViewable(v, REDUCE);
    }

    /**
     * Walks up from the view through each ancestor. At every level, shown siblings that come after
     * the current view in child order are drawn above it, and those that intersect the view mark
     * cells. Returns the uncovered cell fraction, or 0.0 for an empty rect.
     */
    public static double checkViewable(View v, int reduceFactor) {
        long startTime = System.currentTimeMillis();

        Rect targetRect = new Rect();
        v.getGlobalVisibleRect(targetRect);

        int width = (targetRect.right - targetRect.left) / reduceFactor;
        int height = (targetRect.bottom - targetRect.top) / reduceFactor;

        if (width <= 0 || height <= 0) {
            return 0.0;
        }

        boolean[][] interSect = new boolean[width][height];

        for (int i = 0; i < width; i++) {
            Arrays.fill(interSect[i], false);
        }

        try {
            View checkView = v;
            // Stops when the parent is no longer a ViewGroup, which is the top of the view
            // hierarchy.
            while (null != checkView.getParent() && (checkView.getParent() instanceof ViewGroup)) {
                ViewGroup parent = (ViewGroup) checkView.getParent();
                // Turns true once the current view is met, so only the children after it are
                // counted.
                boolean find = false;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child == checkView) {
                        find = true;
                    } else {
                        if (find && child.isShown()) {
                            Rect childRect = new Rect();
                            child.getGlobalVisibleRect(childRect);

                            Rect interRect = new Rect();
                            boolean inter = interRect.setIntersect(childRect, targetRect);
                            if (inter) {
                                int startCol = (interRect.left - targetRect.left) / reduceFactor;
                                int endCol = (interRect.right - targetRect.left) / reduceFactor;
                                int startRow = (interRect.top - targetRect.top) / reduceFactor;
                                int endRow = (interRect.bottom - targetRect.top) / reduceFactor;
                                for (int col = startCol; col < endCol; col++) {
                                    try {
                                        Arrays.fill(interSect[col], startRow, endRow, true);
                                    } catch (Exception e) {
                                        throw e;
                                    }
                                }
                            }
                        }
                    }
                }
                checkView = parent;
            }
        } catch (Exception e) {
            // on failure, the area marked so far is used
        } finally {
            // Because the result is returned from finally, any exception raised while marking is
            // swallowed, and the method still returns a ratio.
            int interSectedPixel = 0;
            for (int i = 0; i < interSect.length; i++) {
                for (int j = 0; j < interSect[0].length; j++) {
                    if (interSect[i][j]) {
                        interSectedPixel++;
                    }
                }
            }
            int area = width * height;
            double result = (double) (area - interSectedPixel) / (double) area;

            return result;
        }
    }

    /**
     * The same clipped-area ratio as isVisibilityOk, with a fallback to the measured size. Returns
     * 0 for a null or hidden view, and -1 when neither size is positive.
     */
    public static double checkExposeArea(View v) {
        double ratio = 0;
        if (v != null && v.isShown()) {
            int screenHeight = AndroidUtils.getScreenHeight(v.getContext());
            int screenWidth = AndroidUtils.getScreenWidth(v.getContext());

            Rect r = new Rect();
            v.getGlobalVisibleRect(r);

            int width = r.width();
            if (r.right > screenWidth) {
                width = screenWidth - r.left;
            }
            int height = r.height();
            if (r.bottom > screenHeight) {
                height = screenHeight - r.top;
            }

            int viewWidth = v.getWidth();
            int viewHeight = v.getHeight();

            if (viewWidth <= 0 || viewHeight <= 0) {
                viewWidth = v.getMeasuredWidth();
                viewHeight = v.getMeasuredHeight();
            }

            if (viewWidth <= 0 || viewHeight <= 0) {
                return -1;
            }
            ratio = (double) (width * height) / (double) (viewWidth * viewHeight);
        }
        return ratio;
    }

    /**
     * onViewableSuccess is called on the handler thread with the URL list. onViewableError is
     * called on the thread that called start().
     */
    public interface ViewableCallback {
        public void onViewableSuccess(ArrayList<String> urls);

        public void onViewableError();
    }
}
