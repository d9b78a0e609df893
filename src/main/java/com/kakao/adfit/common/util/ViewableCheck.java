/*
 * Decides when an ad view has been viewable long enough and then reports it through a callback. A
 * Builder sets the target view, timing, area thresholds and report URLs. start() launches a
 * background HandlerThread and attaches a 1x1 transparent StatusCheckView to the target's root;
 * the probe's attach, focus, screen-on and detach events become START, CHECK, PAUSE and FINISH
 * messages. On each CHECK the handler thread tests screen state, lock state, on-screen share and
 * coverage by later-drawn views, and keeps a continuous exposure streak in startExposedTime.
 * FINISH removes the probe on the UI thread, drops queued messages and quits the thread, while
 * checkView, shared under syncObject, gates every message.
 */
package com.kakao.adfit.common.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.kakao.adfit.ads.AdCommon;
import com.kakao.adfit.ads.BuildConfig;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.common.report.MobileReportLibrary;

import java.util.ArrayList;
import java.util.Arrays;

public class ViewableCheck {

    private final static String LOGTAG = "ViewableCheck";

    /**
     * Message codes handled on the ViewableThread handler: START begins a check chain, CHECK
     * samples visibility, PAUSE breaks the streak and FINISH tears everything down.
     */
    private static final int MSG_START		= 0;
    private static final int MSG_CHECK		= 1;
    private static final int MSG_PAUSE		= 2;
    private static final int MSG_FINISH		= 3;

    /**
     * Defaults in milliseconds: exposure must last 1000 ms without a break, sampled no more often
     * than every 500 ms.
     */
    private static final int MIN_EXPOSED_TIME = 1000;
    private static final int MIN_CHECK_INTERVAL = 500;

    /**
     * Used twice: as the default on-screen ratio, and as the fixed minimum uncovered fraction that
     * checkViewable must return.
     */
    private static final double MIN_EXPOSED_AREA = 0.5;
    /**
     * In dp; the Builder converts these with the display density, so at density 2.0 the default
     * minimum visible size is 400 x 100 px.
     */
    private static final int MIN_WIDTH = 200;
    private static final int MIN_HEIGHT = 50;

    private int exposeTime;
    private double exposeArea;
    private int checkInterval;
    private int minWidth;
    private int minHeight;

    /**
     * Impression URLs handed to onViewableSuccess; the Builder keeps them free of duplicates.
     */
    private ArrayList<String> vimpUrls = new ArrayList<String>();

    public interface ViewableCallback {
        void onViewableSuccess(ArrayList<String> vimpUrls);
        void onViewableError();
    }

    /**
     * Guards checkView, which the UI thread creates and removes while the handler thread reads it.
     */
    Object syncObject = new Object();
    private View targetView;
    private ViewableCallback callback;
    /**
     * Wall-clock start of the current unbroken viewable streak, or -1 when no streak is running.
     */
    private long startExposedTime = -1;

    /**
     * Created by start() together with mHandler, which is bound to this thread's looper.
     */
    ViewableThread mThread;
    Handler mHandler;
    StatusCheckView checkView;

    /**
     * Background-priority looper thread that runs every check; its name also serves as the tag
     * that marks the target view in checkIntersectArea.
     */
    class ViewableThread extends HandlerThread {
        public ViewableThread(String name) {
            this(name, Process.THREAD_PRIORITY_BACKGROUND);
        }

        private ViewableThread(String name, int priority) {
            // Appends the current milliseconds modulo 1000, so the name VT at a clock ending in
            // 437 becomes VT437.
            super(name + System.currentTimeMillis() % 1000, priority);
        }
    }

    /**
     * Sets timing and area defaults only; minWidth and minHeight stay 0 here until the Builder
     * fills them.
     */
    private ViewableCheck() {
        exposeTime = MIN_EXPOSED_TIME;
        exposeArea = MIN_EXPOSED_AREA;
        checkInterval = MIN_CHECK_INTERVAL;
    }

    public static class Builder {

        ViewableCheck VC;

        /**
         * Converts the default dp minimums using the view's density; a null context yields -1,
         * which lets any size pass.
         */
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

        public Builder callback(ViewableCallback c) {
            VC.callback = c;
            return this;
        }

        public Builder exposeTime(int time) {
            VC.exposeTime = time;
            // Sampling runs about five times per exposure window but never faster than 500 ms:
            // 1000 gives 200, raised to 500, while 5000 gives 1000.
            VC.checkInterval = time / 5;
            if (VC.checkInterval < MIN_CHECK_INTERVAL) VC.checkInterval = MIN_CHECK_INTERVAL;
            return this;
        }

        public Builder exposeArea(int percent) {
            // Takes a percentage, so 50 becomes 0.5.
            VC.exposeArea = (double) percent / 100;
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

        public Builder vimpUrl(String s) {
            // A URL already in the list is not added again.
            if (!VC.vimpUrls.contains(s)) VC.vimpUrls.add(s);
            return this;
        }

        private int pixelFromDp(Context context, int DP) {
            if (context == null) return -1;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return (int) (DP * metrics.density);
        }

        public ViewableCheck build() {
            // An area outside 0..1, such as 150 percent giving 1.5, becomes 0, so any positive
            // on-screen ratio then passes the strict greater-than test in isVisibilityOk.
            if (VC.exposeArea < 0 || VC.exposeArea > 1) VC.exposeArea = 0;
            AdCommon.debug(getClass().getSimpleName(), VC.exposeArea + "," + VC.exposeTime + "," + VC.minWidth + "," + VC.minHeight + "," + VC.checkInterval);
            return VC;
        }
    }

    /**
     * Invisible 1x1 probe placed in the target's root so the window's attach, detach and focus
     * events drive the check.
     */
    class StatusCheckView extends View {

        public StatusCheckView(Context context) {
            super(context);
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            AdCommon.debug(LOGTAG, "onWindowFocusChanged = " + hasWindowFocus);
            // Losing focus pauses and resets the streak; regaining it resumes sampling.
            if (hasWindowFocus) sendMessage(MSG_CHECK);
            else sendMessage(MSG_PAUSE);
        }

        /**
         * Only screen-on is acted on, and only while the probe is shown; a screen that is off is
         * detected by the CHECK step itself.
         */
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BuildConfig.DEBUG) AdCommon.info("onReceive : " + action);
                switch (action) {
                    case Intent.ACTION_SCREEN_ON:
                        if (StatusCheckView.this.isShown()) {
                            sendMessage(MSG_CHECK);
                        }
                        break;
                }
            }
        };

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            // This registration is paired with the unregister in onDetachedFromWindow, so every
            // attach needs a matching detach.
            getContext().registerReceiver(receiver, intentFilter);
            AdCommon.debug(LOGTAG, "onAttachedToWindow");
            // Starts sampling; the message is dropped if mHandler is not yet set.
            sendMessage(MSG_START);
        }

        @Override
        public void onDetachedFromWindow() {
            AdCommon.debug(LOGTAG, "onDetachedFromWindow");
            getContext().unregisterReceiver(receiver);
            // Detaching the probe, for example when the window goes away, ends the whole check.
            sendMessage(MSG_FINISH);
            super.onDetachedFromWindow();
        }
    }

    /**
     * Messages sent before start() creates mHandler are dropped rather than queued.
     */
    private void sendMessage(int what) {
        if (mHandler != null) mHandler.sendEmptyMessage(what);
    }

    private boolean isValidTarget() {
        if (targetView == null) return false;
        Context context = targetView.getContext();
        if (context == null) return false;
        // Release later needs an Activity to reach the UI thread, so any other context is not a
        // valid target.
        return context instanceof Activity;
    }

    /**
     * Static form of the same rule, so callers can test a view before building a check.
     */
    public static boolean isValidTarget(View v) {
        if (v == null) return false;
        Context context = v.getContext();
        if (context == null) return false;
        if (!(context instanceof Activity)) return false;
        return true;
    }

    /**
     * Attaches the probe to the root view of the target's window; the cast assumes that root is a
     * ViewGroup.
     */
    private void addStatusCheckView() {
        if (!isValidTarget()) return;

        Context context = targetView.getContext();
        ViewGroup parent = (ViewGroup) targetView.getRootView();

        // checkView is assigned before addView, so a START triggered by the attach finds it
        // already set.
        synchronized (syncObject) {
            checkView = new StatusCheckView(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(1, 1);
            checkView.setLayoutParams(layoutParams);
            checkView.setBackgroundColor(Color.TRANSPARENT);
            parent.addView(checkView);
        }
        if (BuildConfig.DEBUG) AdCommon.info("checkView added");
    }


    /**
     * Removes the probe on the UI thread, because view-tree changes belong there, while this
     * method is called from the handler thread.
     */
    private void releaseStatusCheckView() {

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (syncObject) {
                    if (checkView == null) return;
                    try {
                        ViewGroup parent = (ViewGroup) checkView.getParent();
                        if (parent != null) parent.removeView(checkView);
                        else if (BuildConfig.DEBUG) {
                            AdCommon.error("checkView parent null");
                            MobileReportLibrary.getInstance().sendCrashReport(new Exception("CheckView Parent Null"));
                        }
                        // Once this is null, handleMessage ignores every later message for this
                        // instance.
                        checkView = null;
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) e.printStackTrace();
                        else MobileReportLibrary.getInstance().sendCrashReport(e);
                    }
                    if (BuildConfig.DEBUG) AdCommon.info("checkView removed");
                }
            }
        };

        Activity act = null;

        synchronized (syncObject) {
            if (checkView != null) {
                // The cast holds because the probe was built with the target's context, which
                // isValidTarget required to be an Activity.
                act = (Activity) checkView.getContext();
            }
        }

        if (act != null) {
            // When called on the UI thread, runOnUiThread runs the removal at once; otherwise it
            // posts it.
            act.runOnUiThread(r);
        }
    }

    public void start() {
        AdCommon.debug(LOGTAG, "ViewableCheck start");
        // An invalid target is reported through onViewableError, and no thread or probe is
        // created.
        if (!isValidTarget()) {
            AdCommon.error("Incorrect View or Context");
            if (callback != null) callback.onViewableError();
            return;
        }
        if (mThread == null) {
            mThread = new ViewableThread("VT");
            mThread.start();
            // Every message is handled on mThread, so the ViewableCallback methods are also called
            // on that thread, not on the UI thread.
            mHandler = new Handler(mThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    AdCommon.debug(LOGTAG, mThread.getName() + " Message received = " + msg.what);

                    // No probe means the check was never set up or has already finished, so the
                    // message is ignored.
                    if (checkView == null) {
                        if (BuildConfig.DEBUG)
                            AdCommon.error("[DEBUG ERROR] CheckView NULL STOP CHECK : msg = " + msg.what);
                        return;
                    }

                    switch (msg.what) {
                        case MSG_START:
                            // Avoids starting a second CHECK chain when one is already queued.
                            if (!hasMessages(MSG_CHECK)) sendEmptyMessageDelayed(MSG_CHECK, 0);
                            break;

                        case MSG_CHECK:
                            // Clears queued checks so that only the reschedule made below stays
                            // pending.
                            removeMessages(MSG_CHECK);
                            Context c = targetView.getContext();

                            // A screen that is off counts as not viewable: PAUSE removes pending
                            // checks and resets the streak.
                            if (!DeviceUtils.isScreenOn(c)) {
                                mHandler.sendEmptyMessage(MSG_PAUSE);
                                return;
                            }

                            boolean isLocked = DeviceUtils.isLocked(c);

                            if (c instanceof Activity) {
                                Activity act = (Activity) c;
                                WindowManager.LayoutParams params = act.getWindow().getAttributes();
                                if (params != null) {
                                    int flag = params.flags;
                                    // A window shown over the lock screen is treated as unlocked.
                                    if ((flag & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0)
                                        isLocked = false;
                                }
                            }

                            if (isLocked || !targetView.isShown()) {
                                // Hidden or locked views are rechecked less often; with the
                                // default 500 ms interval the next check comes after 2500 ms.
                                int finishDelay = checkInterval * 5;
                                if (finishDelay < MIN_EXPOSED_TIME) finishDelay = MIN_EXPOSED_TIME;
                                // Exposure must be continuous, so the streak starts again.
                                startExposedTime = -1L;
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK, finishDelay);
                                return;
                            }

                            // With a 1000 ms exposure and 500 ms checks, passing samples at 0, 500
                            // and 1000 ms give success on the third; stop() then queues FINISH.
                            if (isViewable()) {
                                if (callback != null) callback.onViewableSuccess(vimpUrls);
                                stop();
                                return;
                            } else {
                                // The view is not yet viewable or the streak is too short, so it
                                // is sampled again after checkInterval.
                                mHandler.sendEmptyMessageDelayed(MSG_CHECK, checkInterval);
                                break;
                            }
                        case MSG_PAUSE:
                            // The pause lasts until a focus gain, a screen-on or a START sends a
                            // new CHECK.
                            removeMessages(MSG_CHECK);
                            startExposedTime = -1L;
                            break;

                        case MSG_FINISH:
                            // Removal is posted to the UI thread, so checkView can stay set for a
                            // short time after this returns.
                            releaseStatusCheckView();
                            // This drops any pending checks so none run after finish, and the
                            // thread ends.
                            removeCallbacksAndMessages(null);
                            startExposedTime = -1L;
                            // Quitting ends the looper; mThread is not cleared, so start() on this
                            // instance does nothing afterwards.
                            mThread.quit();
                            break;
                    }
                }
            };

            // The handler must exist before the probe is attached, because the attach sends START
            // through mHandler.
            addStatusCheckView();
        }
    }

    /**
     * Teardown happens later, when the handler thread reaches FINISH.
     */
    public void stop() {
        AdCommon.debug(LOGTAG, "send finish message");
        sendMessage(MSG_FINISH);
    }

    /**
     * Adds a continuous-time requirement to the spatial test: any failing spatial sample resets
     * the streak to -1.
     */
    private boolean isViewable() {
        try {
            if (!isVisibilityOk(targetView)) {
                startExposedTime = -1L;
                return false;
            }

            long t = System.currentTimeMillis();
            // The first passing sample starts the streak at an elapsed time of 0, so at least two
            // samples are needed unless exposeTime is 0 or less.
            if (startExposedTime < 0) startExposedTime = t;
            long exposeTime = t - startExposedTime;

            if (exposeTime < this.exposeTime)
                return false;

            AdCommon.debug(LOGTAG, "Viewability OK : " + mThread.getName());
            return true;
        } catch (Exception e) {
            if(BuildConfig.DEBUG) e.printStackTrace();
            else MobileReportLibrary.getInstance().sendCrashReport(e);
        }

        return false;
    }

    /**
     * Has two stages: the on-screen share of the view, clipped at the screen's right and bottom,
     * must exceed exposeArea with a visible size of at least minWidth by minHeight; then the part
     * not covered by later-drawn views must reach one half.
     */
    public boolean isVisibilityOk(View v) {
        double ratio = -1;

        if (v != null && v.isShown()) {
            int h = AndroidUtils.getScreenHeight(v.getContext());
            int w = AndroidUtils.getScreenWidth(v.getContext());

            Rect r = new Rect();
            v.getGlobalVisibleRect(r);

            int vw = r.width();
            if (r.right > w) vw = w - r.left;

            int vh = r.height();
            if (r.bottom > h) vh = h - r.top;

            int tw = v.getWidth();
            int th = v.getHeight();

            if (tw > 0 && th > 0) {
                // A 600 x 200 view with a 600 x 120 visible rect gives 72000 / 120000 = 0.6; with
                // no laid-out size the ratio stays -1 and the test fails.
                ratio = (double) (vw * vh) / (tw * th);
            }

            if (ratio > exposeArea && vh >= minHeight && vw >= minWidth) {
                AdCommon.debug(LOGTAG, "isVisibility OK, ratio = " + ratio);
                long st = System.currentTimeMillis();
                // Measures the stored target, not v, on an 8-pixel grid.
                double visibleArea = checkViewable(targetView, 8);
                AdCommon.debug(LOGTAG, "check intersect area =" + visibleArea + ", " + (System.currentTimeMillis() - st));
                if (visibleArea < MIN_EXPOSED_AREA) return false;
                return true;
            }
        }
        AdCommon.debug(LOGTAG, "isVisibility NOK : " + v.isShown() + " ratio =" + ratio);
        return false;
    }

    /**
     * Default grid cell size in pixels for the coverage checks.
     */
    private static final int REDUCE = 8;

    /**
     * Finds coverage by searching down from the root; returns the uncovered fraction of the grid,
     * 0 for an off-screen or sub-cell rect, and -1 if the search throws.
     */
    public double checkIntersectArea(View target, int reduce) {

        Rect r0 = new Rect();
        target.getGlobalVisibleRect(r0);

        if (!isValidRect(r0)) {
            if (BuildConfig.DEBUG) AdCommon.error("isValidRect false");
            return 0;
        }

        // Each cell stands for a reduce x reduce block; a 400 x 100 rect with reduce 8 gives 50 x
        // 12 cells, and leftover pixels are dropped.
        int w = (r0.right - r0.left) / reduce;
        int h = (r0.bottom - r0.top) / reduce;

        if (w <= 0 || h <= 0) {
            return 0;
        }

        boolean[][] interSect = new boolean[w][h]; // area for check

        for (int l = 0; l < w; l++) Arrays.fill(interSect[l], false);

        int interSectedPixel = 0; // area of absolutely covered
        int totalArea = 0; // area of exposure range

        try {
            checkIntersectArea((ViewGroup) target.getRootView(), target, interSect, reduce);
        } catch (Exception e) {
            if(BuildConfig.DEBUG) e.printStackTrace();
            return -1;
        }

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (interSect[i][j]) ++interSectedPixel;
            }
        }

        // With 600 cells of which 150 are marked, the result is 450 / 600 = 0.75.
        totalArea = w * h;

        return (double) (totalArea - interSectedPixel) / totalArea;
    }

    /**
     * Rejects a rect lying wholly left of, above, right of or below the screen; a null rect or a
     * null target passes.
     */
    private boolean isValidRect(Rect r) {
        if (r == null || targetView == null) return true;
        Context context = targetView.getContext();

        if (r.right <= 0) return false;

        if (r.bottom <= 0) return false;

        int w = AndroidUtils.getScreenWidth(context);
        if (r.left >= w) return false;

        int h = AndroidUtils.getScreenHeight(context);
        if (r.top >= h) return false;

        return true;
    }

    /**
     * check cover status
     *
     * @param viewGroup view group contains target view
     * @param target    target view
     * @param interSect array for checking
     * @param reduce    reduce rate
     * @return number of cover
     */
    public int checkIntersectArea(ViewGroup viewGroup, View target, boolean[][] interSect, int reduce) {
        // Marks the cells covered by views that follow the target's branch in viewGroup's child
        // order, and recurses into the branch that holds the target.
        if (viewGroup == null || target == null) return 0;

        int targetId = target.getId();

        // Gives the target an id and a String tag when it lacks them, so findViewById or
        // findViewWithTag can locate it; the cast requires any existing tag to be a String.
        if (targetId == View.NO_ID) {
            targetId = R.id.adfit_viewable_id;
            target.setId(targetId);
        }

        String tag = (String) target.getTag();
        if (StringUtils.isBlank(tag)) {
            tag = mThread.getName();
            target.setTag(tag);
        }

        Rect r0 = new Rect();
        target.getGlobalVisibleRect(r0);
        int result = 0;

        int targetIndex = 0;

        // Finds the child whose subtree holds the target; if no child holds it, targetIndex stays
        // 0 and every child is checked.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            View findResult = child.findViewById(targetId);
            if (findResult != target) {
                findResult = child.findViewWithTag(tag);
            }
            if (findResult == target) {
                targetIndex = i;
            }
        }

        // Starts at the target's branch because earlier children are drawn beneath it; that branch
        // is searched recursively instead of being treated as a cover.
        for (int i = targetIndex; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child == target) continue;
            if (!child.isShown()) continue;
            View targetFind = null;
            if (child instanceof ViewGroup) {
                targetFind = child.findViewById(targetId);
                if (targetFind != target) {
                    targetFind = child.findViewWithTag(tag);
                }
                if (targetFind != target) {
                    targetFind = null;
                }
            }
            if (targetFind != null) {
                result += checkIntersectArea((ViewGroup) child, target, interSect, reduce);
            } else {
                Rect r = new Rect();
                child.getGlobalVisibleRect(r);
                Rect interR = new Rect();
                boolean intersect = interR.setIntersect(r, r0);
                if (intersect) {
                    // Converts the overlap into cell indices relative to the target rect; an
                    // overlap from 80 to 240 px past the target's left, with reduce 8, marks
                    // columns 10 to 29.
                    int l = (interR.left - r0.left) / reduce;
                    int t = (interR.top - r0.top) / reduce;
                    int left = (interR.right - r0.left) / reduce;
                    int bot = (interR.bottom - r0.top) / reduce;
                    try {
                        for (int x = l; x < left; x++) {
                            Arrays.fill(interSect[x], t, bot, true);
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    // Counts covering views, not cells.
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Uses the default 8-pixel grid.
     */
    public static double checkViewable(View v) {
        return checkViewable(v, REDUCE);
    }

    /**
     * Calc intersect area of target view
     *
     * @param v target view
     * @param reduce grid reduction factor
     * @return ratio of the target area not covered by views drawn above it
     */
    public static double checkViewable(View v, int reduce) {

        // A null view, or a visible rect smaller than one cell, gives 0, the same as fully
        // covered.
        if (v == null) return 0;
        long st = System.currentTimeMillis();

        Rect r0 = new Rect();
        v.getGlobalVisibleRect(r0);

        int w = (r0.right - r0.left) / reduce;
        int h = (r0.bottom - r0.top) / reduce;

        if (w <= 0 || h <= 0) {
            return 0;
        }
        boolean[][] interSect = new boolean[w][h]; // separate target view area

        for (int j = 0; j < w; j++) Arrays.fill(interSect[j], false);

        int interSectedPixel = 0; // covered cells
        int totalArea = 0; // exposable area

        try {
            View target = v;

            // Climbs from v toward the top of the view tree; at each level only the siblings after
            // the current node are drawn above it, so only they can cover v.
            while (target.getParent() != null) {
                ViewParent p = target.getParent();
                // Stops at the first parent that is not a ViewGroup, where the view tree ends.
                if (!(p instanceof ViewGroup)) break;
                ViewGroup parent = (ViewGroup) target.getParent();
                boolean targetFond = false;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child == target) {
                        targetFond = true;
                        continue;
                    }

                    if (targetFond) {
                        checkChildView(child, r0, interSect, reduce);
                    }
                }
                // Moves up one level so the parent's later siblings are checked next.
                target = parent;
            }
        } catch (Exception e) {
            // the result is computed from the cells marked so far
        } finally {
            // The return sits in finally, so cells marked before any exception still give a
            // result.
            for (int i1 = 0; i1 < interSect.length; i1++) {
                for (int j1 = 0; j1 < interSect[0].length; j1++) {
                    if (interSect[i1][j1]) ++interSectedPixel;
                }
            }
            totalArea = w * h;
            double result = (double) (totalArea - interSectedPixel) / totalArea;
            if (BuildConfig.DEBUG)
                AdCommon.info("Result = " + result + ", elapsedTime = " + (System.currentTimeMillis() - st));
            return result;
        }
    }

    /**
     * Check intersect area
     *
     * @param child     child view to check cover
     * @param targetR   target view rect
     * @param interSect total area
     * @param reduce    reduce rate
     */
    private static void checkChildView(View child, Rect targetR, boolean[][] interSect, int reduce) {
        // A hidden view covers nothing.
        if (!child.isShown()) return;
        if (child instanceof ViewGroup) {
            ViewGroup childVG = (ViewGroup) child;
            Drawable background = childVG.getBackground();
            if (childVG instanceof FrameLayout && background == null)
                background = ((FrameLayout) childVG).getForeground();

            // A group with a background, or a FrameLayout with a foreground, counts as covering
            // its whole visible rect; otherwise only its children can cover.
            if (background != null) {
                checkChildRect(childVG, targetR, interSect, reduce);
            } else {
                for (int i = 0; i < childVG.getChildCount(); i++) {
                    View childVGChild = childVG.getChildAt(i);
                    checkChildView(childVGChild, targetR, interSect, reduce);
                }
            }
        } else {
            // Any visible leaf view counts as opaque over its visible rect, whatever it draws.
            checkChildRect(child, targetR, interSect, reduce);
        }
    }

    /**
     * Marks the cells under the overlap of the child's visible rect and the target rect; no
     * overlap marks nothing.
     */
    private static void checkChildRect(View child, Rect targetR, boolean[][] interSect, int reduce) {
        Rect childR = new Rect();
        child.getGlobalVisibleRect(childR);

        Rect inter = new Rect();
        boolean interSectrs = inter.setIntersect(childR, targetR);

        if (interSectrs) {
            // Offsets are floored, so marking starts at the cell where the overlap begins and
            // stops before the cell where it ends.
            int l = (inter.left - targetR.left) / reduce;
            int top = (inter.top - targetR.top) / reduce;
            int r = (inter.right - targetR.left) / reduce;
            int bot = (inter.bottom - targetR.top) / reduce;

            try {
                for (int x = l; x < r; x++) {
                    Arrays.fill(interSect[x], top, bot, true);
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Returns the on-screen share of v, clipped at the screen's right and bottom: 0 when v is null
     * or not shown, and -1 when neither the laid-out nor the measured size is positive.
     */
    public static double checkExposeArea(View v) {
        double ratio = 0D;

        if (v != null && v.isShown()) {
            int h = AndroidUtils.getScreenHeight(v.getContext());
            int w = AndroidUtils.getScreenWidth(v.getContext());

            Rect r = new Rect();
            v.getGlobalVisibleRect(r);

            int vw = r.width();
            if (r.right > w) vw = w - r.left;

            int vh = r.height();
            if (r.bottom > h) vh = h - r.top;

            int tw = v.getWidth();
            int th = v.getHeight();

            if (tw <= 0 || th <= 0) {
                // Falls back to the measured size when layout has not yet given a positive width
                // or height.
                tw = v.getMeasuredWidth();
                th = v.getMeasuredHeight();
            }

            if (tw <= 0 || th <= 0) return -1;

            ratio = (double) (vw * vh) / (tw * th);
        }

        if (BuildConfig.DEBUG) AdCommon.info("Ratio = " + ratio);
        return ratio;
    }
}
