/*
 * Decides whether a target ad view has stayed on screen, uncovered and large enough, for a minimum
 * unbroken time, then reports success to a listener along with the configured tags. Builder fills
 * in the thresholds, and start() creates a background HandlerThread whose Handler runs all checks.
 * start() also adds a 1x1 transparent overlay to the view's root so that window attach, detach,
 * focus and screen-on events become handler messages. Each check combines screen-clipped size and
 * ratio tests with a grid of cells marked wherever later-drawn views overlap the target. finish(),
 * called after success or from the overlay's own detach, removes the overlay on the UI thread and
 * quits the thread. overlayView is shared between threads under lock, and startTime tracks the
 * current visible run.
 */
package com.kakao.adfit.common.viewable;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.kakao.adfit.ads.AdLog;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.common.report.MobileReportLibrary;
import com.kakao.adfit.common.util.AndroidUtils;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ViewabilityChecker {

    private static final String LOG_TAG = "ViewableCheck";

    /**
     * Created once by start(). Its looper runs every handler message, and its name is also written
     * as the tag of an untagged target view in markCoveredArea.
     */
    ViewableThread thread;

     /**
      * Handler message codes: the overlay's callbacks, the polling loop and finish() each send one
      * of these to checkHandler.
      */
     private static final int MSG_ATTACHED = 0x00;
     private static final int MSG_CHECK = 0x01;
     private static final int MSG_STOP = 0x02;
     private static final int MSG_FINISH = 0x03;

     /**
      * Besides being the default minDuration, MIN_SLOW_INTERVAL_MS is the floor for the slower
      * re-poll delay used while the view is hidden or the device is locked.
      */
     private static final int MIN_SLOW_INTERVAL_MS = 1000;
     private static final int MIN_INTERVAL_MS = 500;
     private static final double DEFAULT_RATIO = 0.5;
     private static final int DEFAULT_WIDTH_DP = 200;
     private static final int DEFAULT_HEIGHT_DP = 50;

     /**
      * Stays null until start() gets past its Activity check, so sendMessage and finish() do
      * nothing before that.
      */
     Handler checkHandler;
     private View targetView;
     private int minDuration = MIN_SLOW_INTERVAL_MS;
     private double minRatio = DEFAULT_RATIO;
     private int minWidth;
     private int minHeight;
     private int interval = MIN_INTERVAL_MS;
     /**
      * -1 means no unbroken visible run is in progress. Otherwise it holds the wall-clock millis
      * when the current run began.
      */
     private long startTime = -1;
     /**
      * Passed unchanged to onViewableSuccess. addTag keeps it free of duplicates.
      */
     private ArrayList<String> tags;
     private ViewableListener listener;
     /**
      * Cell edge in pixels for the coverage grids: a 320x100 visible rect gives 40x12 cells, and
      * the leftover 4 pixel rows are not counted.
      */
     private static final int GRID_SIZE = 8;

     /**
      * Static form of the same Activity-context test that start() applies to the checker's own
      * target.
      */
     public static boolean isViewInActivity(View view) {
        if(view==null) return false;
        Context context = view.getContext();
        if(context==null) return false;
        return context instanceof Activity;
    }

    public static interface ViewableListener {
        void onViewableSuccess(ArrayList<String> tags);
        void onViewableError();
    }

    public static class Builder {
        ViewabilityChecker vc;

        /**
         * Default minimum sizes are derived from screen density: at density 2.0, 200dp becomes 400
         * px and 50dp becomes 100 px. A null context yields -1, which any visible size passes.
         */
        public Builder(View targetView, ViewableListener vl) {
            vc = new ViewabilityChecker();
            vc.tags = new ArrayList<String>();
            vc.minWidth = dpToPx(targetView.getContext(), DEFAULT_WIDTH_DP);
            vc.minHeight = dpToPx(targetView.getContext(), DEFAULT_HEIGHT_DP);
            setView(targetView);
            setListener(vl);
        }

        public Builder setView(View view) {
            vc.targetView = view;
            return this;
        }

        public Builder setListener(ViewableListener vl) {
            vc.listener = vl;
            return this;
        }

        /**
         * The polling interval is a fifth of the duration, floored at 500 ms: 1000 gives 200,
         * raised to 500, while 5000 gives 1000.
         */
        public Builder setMinDuration(int duration) {
            vc.minDuration = duration;

            vc.interval = duration / 5;
            // 인터벌은 500ms를 기본으로...
            if (vc.interval < MIN_INTERVAL_MS) vc.interval = MIN_INTERVAL_MS;

            return this;
        }

        /**
         * Takes a percentage: 50 becomes 0.5. Values outside 0..100 are set to 0 later by build().
         */
        public Builder setMinRatio(int ratio) {
            vc.minRatio = ratio / 100.0;

            return this;

        }

        public Builder setMinWidth(int width) {
            vc.minWidth = width;

            return this;
        }

        public Builder setMinHeight(int height) {
            vc.minHeight = height;

            return this;
        }

        /**
         * Repeated tags are ignored, so the listener sees each tag once, in first-added order.
         */
        public Builder addTag(String tag) {
            if (!vc.tags.contains(tag))
                vc.tags.add(tag);

            return this;
        }

        /**
         * Truncates rather than rounds, so 50dp at density 2.75 gives 137 px.
         */
        private int dpToPx(Context context, int dp) {
            if (context == null) return -1;

            float density = context.getResources().getDisplayMetrics().density;
            return (int) (dp * density);
        }

        /**
         * A ratio outside 0..1 becomes 0, which lets any positive visible fraction pass the strict
         * greater-than test in isVisibleEnough.
         */
        public ViewabilityChecker build() {
            if (vc.minRatio<0 || vc.minRatio>1) vc.minRatio = 0;
            AdLog.log(this.getClass().getSimpleName(), vc.minRatio+","+vc.minDuration+","+vc.minWidth+","+vc.minHeight+","+ vc.interval);
            return vc;
        }
    }

    /**
     * Only reachable through Builder, which sets minWidth, minHeight, tags, view and listener
     * after these defaults.
     */
    private ViewabilityChecker() {
        minDuration = MIN_SLOW_INTERVAL_MS;
        minRatio = DEFAULT_RATIO;
        interval = MIN_INTERVAL_MS;
    }

    /**
     * Messages sent before start() creates the handler are dropped.
     */
    private void sendMessage(int what) {
        if (checkHandler != null) checkHandler.sendEmptyMessage(what);
    }

    private boolean isActivityContext() {

        if (targetView == null) return false;

        Context mContext = targetView.getContext();
        if (mContext == null) return false;

        // A null view or context, or one that is not an Activity, yields false, and start() calls
        // onViewableError.
        return mContext instanceof Activity;
    }

    /**
     * Assigned in attachOverlay and cleared on the UI thread in detachOverlay, both under lock.
     * The handler ignores every message while it is null.
     */
    ViewableView overlayView;
    Object lock = new Object();

    /**
     * The thread name is the given prefix plus the current millis modulo 1000, so "VT" may become
     * "VT437". The thread runs at background priority.
     */
    class ViewableThread extends HandlerThread {
        public ViewableThread(String name) {
            this(name, Process.THREAD_PRIORITY_BACKGROUND);
        }

        private ViewableThread(String name, int nPriority) {
            super(name + System.currentTimeMillis() % 1000, nPriority);

        }
    }

    /**
     * Carries no content. It exists to turn window and screen events into handler messages for the
     * check loop.
     */
    class ViewableView extends View {

        BroadcastReceiver screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only ACTION_SCREEN_ON is handled. A check is queued only when the overlay is
                // shown, since a hidden overlay means the window is not visible.
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_ON:
                        // 화면이 켜졌을 때
                        if (isShown()) {
                            sendMessage(MSG_CHECK);
                        }
                        break;

                    default:
                        break;
                }
            }
        };


        public ViewableView(Context context) {
            super(context);
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {

            super.onWindowFocusChanged(hasWindowFocus);

            AdLog.log(LOG_TAG, "onWindowFocusChanged = " + hasWindowFocus);

            // Losing focus sends MSG_STOP, which resets startTime, so when focus returns the
            // duration count starts over.
            if(hasWindowFocus)
                sendMessage(MSG_CHECK);
             else
             sendMessage (MSG_STOP); // 포커스는 상실, 체크중지

        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            // Registered on every attach and unregistered in onDetachedFromWindow, so each
            // registration has exactly one matching unregister.
            IntentFilter theFilter = new IntentFilter();
            /** System Defined Broadcast */
            theFilter.addAction(Intent.ACTION_SCREEN_ON);

            getContext().registerReceiver(screenReceiver, theFilter);
            AdLog.log(LOG_TAG, "onAttachedToWindow");

            // This is what starts the first visibility check once the overlay is in a window.
            sendMessage(MSG_ATTACHED);

        }

        @Override
        public void onDetachedFromWindow() {
            AdLog.log(LOG_TAG, "onDetachedFromWindow");

            getContext().unregisterReceiver(screenReceiver);

            // A detached overlay means the window is going away, so the whole check ends.
            sendMessage(MSG_FINISH);
            super.onDetachedFromWindow();
        }

    }

    private void attachOverlay() {
        // Returning here on a non-Activity context is also what makes the Activity cast in
        // detachOverlay hold.
        if (!isActivityContext()) return;

        final Context mContext = targetView.getContext();
        // The overlay goes into the topmost view group, so its window callbacks track the window
        // that holds the target.
        final ViewGroup mTopView = (ViewGroup) targetView.getRootView();

        synchronized (lock) {
            overlayView = new ViewableView(mContext);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1,1);
            overlayView.setLayoutParams(params);
            overlayView.setBackgroundColor(Color.TRANSPARENT);
            mTopView.addView(overlayView);
        }

    }

    private void detachOverlay() {

        // detachOverlay runs on the handler thread, so the removal is posted to the overlay's
        // Activity to run on the UI thread.
        Runnable removeTask = new Runnable() {

            @Override
            public void run() {
                synchronized (lock) {
                    if (overlayView != null) {
                        try {
                            ViewGroup parent = (ViewGroup) overlayView.getParent();
                            if (parent != null) {
                                parent.removeView(overlayView);
                            }
                            overlayView = null;

                        } catch (Exception e) {
                            MobileReportLibrary.getInstance().sendCrashReport(e);
                        }
                    }
                }
            }
        };

        Activity act = null;

        // The overlay is read under lock because the posted removal task clears it on another
        // thread.
        synchronized (lock) {

            if (overlayView != null) {
                act = (Activity) overlayView.getContext();
            }
        }

        if (act != null) {
            act.runOnUiThread(removeTask);
        }

    }

    /**
     * Starts the check, or reports onViewableError at once when the target is null or not in an
     * Activity.
     */
    public void start() {

        AdLog.log(LOG_TAG, "ViewableCheck start");
        // 체크 시작
        if (!isActivityContext()) {
            AdLog.logError("Incorrect View or Context");

            if (listener != null) {
                listener.onViewableError();
            }

            return;
        }

        // The null-thread guard means a second start() reuses the running check instead of adding
        // another thread and overlay.
        if (thread == null) {
            thread = new ViewableThread("VT");
            thread.start();

            // The handler is created before attachOverlay so that messages fired while the overlay
            // is added are not dropped by sendMessage's null check.
            checkHandler = new Handler(thread.getLooper()) {

                @Override
                public void handleMessage(Message msg) {

                    AdLog.log(LOG_TAG, thread.getName() + " Message received = " + msg.what);
                    // After detachOverlay clears the overlay, any message still in flight is
                    // ignored.
                    if (overlayView == null) return;

                    switch (msg.what) {

                        case MSG_ATTACHED:
                            // Check Start

                            if (!hasMessages(MSG_CHECK)) {
                                // A check is queued only if none is pending, which keeps a single
                                // polling chain.
                                sendEmptyMessageDelayed(MSG_CHECK, 0);
                            }

                            break;
                        case MSG_CHECK:
                             // Clearing pending checks first collapses focus, screen-on and timer
                             // triggers into one chain, so checks never stack up.
                             removeMessages(MSG_CHECK);

                             Context context = targetView.getContext();

                             // With the screen off, MSG_STOP cancels polling and resets the
                             // duration. Screen-on or focus events restart it.
                             if(!DeviceUtils.isScreenOn(context)){
                                 checkHandler.sendEmptyMessage(MSG_STOP);
                                 return;
                             }

                             // A locked device normally pauses the count, but a window flagged
                             // FLAG_SHOW_WHEN_LOCKED is visible over the lock screen, so it is
                             // treated as unlocked.
                             boolean isLocked = DeviceUtils.isLocked(context);
                             if(context instanceof Activity){
                                 WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
                                 if(lp!=null){
                                     if((lp.flags&WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) !=0){
                                         isLocked = false;
                                     }
                                 }
                             }

                             if(!isLocked && targetView.isShown()){
                                 // On success the listener is called on the handler thread, and
                                 // then finish() queues MSG_FINISH to tear everything down.
                                 if(isViewableLongEnough()){

                                     if(listener!=null){
                                         listener.onViewableSuccess(tags);
                                     }

                                     finish();

                                     return;
                                 }else{
                                     // Still visible but not long enough yet, so the check polls
                                     // again after one interval.
                                     checkHandler.sendEmptyMessageDelayed(MSG_CHECK, interval);
                                 }
                             }else{
                                 // 화면이 보이지는 않으면 체크하지 않음(지연)
                                int ms =  interval*5;
                                 // Hidden or locked views are polled five times slower: the
                                 // default 500 ms interval gives 2500 ms.
                                 if(ms<MIN_SLOW_INTERVAL_MS) ms=MIN_SLOW_INTERVAL_MS;
                                 // Visibility must be continuous, so the duration count restarts.
                                 startTime = -1;
                                 checkHandler.sendEmptyMessageDelayed(MSG_CHECK, ms);
                             }

                            break;


                        case MSG_STOP:
                            removeMessages(MSG_CHECK);
                            startTime = -1;
                            break;

                        case MSG_FINISH:
                            // Overlay removal is posted to the UI thread, and its detach callback
                            // may send one more MSG_FINISH.
                            detachOverlay();

                            // Drops every queued check, so no further check runs after finishing,
                            // and ends the thread.
                            removeCallbacksAndMessages(null);

                            startTime = -1;
                            // Ends the looper, so sendMessage can no longer reach this handler.
                            thread.quit();
                            break;


                        default:
                            break;
                    }
                }
            };

            attachOverlay();
        }
    }

    /**
     * Can be called at any time. Before start() has created the handler it does nothing.
     */
    public void finish() {
        AdLog.log(LOG_TAG, "send finish message");
        sendMessage(MSG_FINISH);
    }


    /**
     * A run counts only if every check finds the view visible enough. With minDuration 1000 and
     * interval 500, the first check sets startTime at t=0, the one at 500 ms still fails, and the
     * one at 1000 ms succeeds. Exceptions are reported and count as not viewable.
     */
    private boolean isViewableLongEnough() {
        // 뷰가 확인 가능한지 등을 확인한 후 지속하는지를 확인한다

        try {

            // One failed visibility test breaks the run, so the next visible check starts timing
            // again.
            if (!isVisibleEnough(targetView)) {
                startTime = -1;
                return false;
            }

            long endTime = System.currentTimeMillis();

            if (startTime < 0)
                startTime = endTime;

            long duration = endTime - startTime;
            if (duration < minDuration)
                return false;
            else
                AdLog.log(LOG_TAG, "Viewability OK : " + thread.getName());

        } catch (Exception e) {
            MobileReportLibrary.getInstance().sendCrashReport(e);
            return false;
        }

        return true;
    }

     /**
      * Passes only when the on-screen fraction exceeds minRatio, the visible rect meets minWidth
      * and minHeight, and at least half of the grid cells are not covered by later-drawn views.
      */
     public boolean isVisibleEnough(View targetView) {
        double viewRatio = -1;

        if (targetView == null || !targetView.isShown()) {
            AdLog.log(LOG_TAG, "isVisibility NOK : false ratio =" + viewRatio);
            return false;
        }

        int screenHeight = AndroidUtils.getScreenHeight(targetView.getContext());
        int screenWidth = AndroidUtils.getScreenWidth(targetView.getContext());

        Rect rect = new Rect();
        targetView.getGlobalVisibleRect(rect);

        int visibleWidth = rect.width();
        // Only the right and bottom edges are clipped to screen size here, and the clipping uses
        // the global visible rect's own coordinates.
        if (rect.right > screenWidth) visibleWidth = screenWidth - rect.left;
        int visibleHeight = rect.height();
        if (rect.bottom > screenHeight) visibleHeight = screenHeight - rect.top;

        int width = targetView.getWidth();
        int height = targetView.getHeight();

        if (width > 0 && height > 0) {
            // Example: a 300x100 view whose global rect has top 1800 and bottom 1900 on a 1850 px
            // tall screen keeps 300x50 visible, giving a ratio of 0.5.
            double ratio = (double) (visibleWidth * visibleHeight) / (width * height);
            viewRatio = ratio;
        }

        // The comparison is strict, so a ratio of exactly 0.5 fails the default 0.5 threshold. A
        // zero-sized view keeps the ratio at -1 and always fails.
        if (viewRatio > minRatio && (visibleHeight >= minHeight) && (visibleWidth >= minWidth)) {
            AdLog.log(LOG_TAG, "isVisibility OK, ratio = " + viewRatio);
            // 다른 뷰에 가려진 면적을 격자 단위로 확인한다 (대상은 체크 중인 뷰)
            long checkStart = System.currentTimeMillis();
            // The grid check uses the checker's targetView field, not the parameter.
            double ratioU = ViewabilityChecker.getGridVisibleRatio(this.targetView, GRID_SIZE);

            AdLog.log(LOG_TAG, "check intersect area =" + ratioU  +", "+(System.currentTimeMillis()-checkStart));

            if(ratioU<0.5){
                return false;
            }

            return true;
        } else {
            AdLog.log(LOG_TAG,  "isVisibility NOK : " +targetView.isShown() + " ratio =" + viewRatio);
            return false;
        }
    }

    /**
     * Returns the uncovered fraction of the target's visible rect, measured in scale-sized cells
     * by markCoveredArea. It returns 0.0 when off screen or too small for one cell, and -1 if
     * marking throws.
     */
    public double getVisibleAreaRatio(View targetView, int scale) {

        Rect rr = new Rect();
        targetView.getGlobalVisibleRect(rr);

        // 디스플레이 영역 밖에 있는 경우
        if (!isRectOnScreen(rr)) return 0.0;

        int targetWidth = rr.right - rr.left;     // 타겟 뷰의 스크린 위 폭
        int targetHeight = rr.bottom - rr.top;  // 타켓 뷰의 스크린 위 높이

        // Truncated division: a 100 px high rect with scale 8 gives 12 rows.
        int gridWidth = targetWidth / scale; // 가로 격자 수
        int gridHeight = targetHeight / scale;  // 세로 격자 수

        // 격자 단위로 장애물 중복 여부를 저장할 array 생성
        // 격자 수가 0이면 array를 만들 수 없음
        if(gridWidth<=0 || gridHeight<=0) return 0.0;

        boolean[][] gridIsCovered = new boolean[gridWidth][gridHeight];

        // 먼저 False 로 초기화한다.
        for (int i = 0; i < gridWidth; i++) {
            Arrays.fill(gridIsCovered[i], false);
        }

        try {
            // Activity 를 가장 큰 단위 ViewGroup
            ViewGroup root = ((ViewGroup) targetView.getRootView());

            // 순차적으로 모든 뷰를 검색해서 중복 영역을 gridIsCovered 에 등록한다.
            markCoveredArea(root, targetView, gridIsCovered, scale);
        } catch (Exception e) {
            // This covers any failure inside markCoveredArea, including a non-String tag on the
            // target, which makes its String cast throw.
            return -1;
        }

        int coveredArea = 0;
        for (int x = 0; x < gridWidth; x++) {
            for (int y = 0; y < gridHeight; y++) {
                if (gridIsCovered[x][y]) {
                    coveredArea++;
                }
            }
        }

        // Example: 480 cells with 120 covered gives (480-120)/480 = 0.75.
        return ((double) (gridWidth * gridHeight - coveredArea)) / (gridWidth * gridHeight);
    }

    private boolean isRectOnScreen(Rect rectOnScreen) {
        // A null rect or target is treated as on screen.
        if (rectOnScreen == null || targetView == null) return true;
        Context mContext = targetView.getContext();
        // <0 경우
        if (rectOnScreen.right <= 0) return false;
        if (rectOnScreen.bottom <= 0) return false;

        // 스크린 밖인 경우
        int screenWidth = AndroidUtils.getScreenWidth(mContext);
        if (rectOnScreen.left >= screenWidth) return false;
        int screenHeight = AndroidUtils.getScreenHeight(mContext);
        if (rectOnScreen.top >= screenHeight) return false;

        return true;
    }

    // 타겟 뷰를 포함하는 자식부터 그 이후의 자식들이 타겟 뷰를 가리는 영역을 격자에 표시한다
    public int markCoveredArea(ViewGroup parent, View targetView, boolean[][] gridIsCovered, int scale) {
        // Marks the grid cells of the target's visible rect that are overlapped by parent's
        // children from the target-holding child onward, recursing into view groups that contain
        // the target. It returns the number of overlapping views found.
        if (parent == null || targetView == null) return 0;

        // View에 고유한 아이디와 태그 추가
        final int tempId = R.id.adfit_viewable_id;
        // An id-less target is given R.id.adfit_viewable_id. That id is kept on the view and used
        // by findViewById to locate it.
        int tvId = targetView.getId();


        if (tvId == View.NO_ID) {
            tvId = tempId;
            targetView.setId(tvId);
        }

        // A target without a tag is tagged with the thread name, giving a second way to find it
        // when ids are shared.
        String stid = (String) targetView.getTag();
        if (StringUtils.isEmpty(stid)) {
            stid = thread.getName();
            targetView.setTag(stid);
        }

        // 내 자식들을 조사해서 가려지는 뷰를 찾는다
        int counter = 0;
        ViewGroup vg = null;

        Rect r1 = new Rect();
        targetView.getGlobalVisibleRect(r1);

        int j;

        // targetView를 포함하는 마지막 자식의 위치
        int foundAtIndex = 0;
        // The scan keeps the last child index whose subtree holds the target, found by id or by
        // tag.
        for (j = 0; j < parent.getChildCount(); j++) {
            final View childAtIndex = parent.getChildAt(j); //
            View v = childAtIndex.findViewById(tvId);
            if (v != targetView) {
                v = childAtIndex.findViewWithTag(stid);
            }
            if (v == targetView) {
                foundAtIndex = j;
            }
        }

        // targetView 찾은 이후부터만 본다.
        // 타겟 뷰보다 상위에 있는 뷰를 참조하면 오버랩되는 면적이 잘못계산됨
        for (int k = foundAtIndex; k < parent.getChildCount(); k++) {

            final View childAtIndex = parent.getChildAt(k); //

            // The target itself and views not shown never cover it.
            if ((childAtIndex == targetView) || !childAtIndex.isShown())
                continue;

            // 뷰그룹이면 하위검사 필수,
            vg = null;
            // A view group containing the target is not treated as a cover itself. Instead its own
            // children are examined in the recursive call.
            if (childAtIndex instanceof ViewGroup) {
                final View v = childAtIndex.findViewById(tvId);
                if (v == targetView) {
                    vg = (ViewGroup) childAtIndex;
                }
                if (vg == null) {
                    final View v2 = childAtIndex.findViewWithTag(stid);
                    if (v2 == targetView) {
                        vg = (ViewGroup) childAtIndex;
                    }
                }
            }

            // 타겟 뷰를 포함하면 하위 검사
            if (vg != null) {
                int ic = markCoveredArea(vg, targetView, gridIsCovered, scale);
                counter += ic;
                continue;
            }

            Rect r2 = new Rect();
            childAtIndex.getGlobalVisibleRect(r2);

            // 소스 사각형과 타겟 사각형의 겹치는 면적을 r2 로 리턴한다.
            if (r2.setIntersect(r2, r1)) {

                // Cell indexes are offsets from the target's rect divided by scale. For example,
                // an overlap from x=20 to x=100 with scale 8 marks columns 2 through 11, because
                // the end index is exclusive.
                int sx = (r2.left - r1.left) / scale;       // 걸치는 격자의 시작 x
                int ex = (r2.right - r1.left) / scale;    // 종료 x
                int sy = (r2.top - r1.top) / scale;
                int ey = (r2.bottom - r1.top) / scale;

                // 타겟 사각형에서 가려지는 사각 영역을 true 로 채운다.
                for (int x = sx; x < ex; ) {
                    Arrays.fill(gridIsCovered[x++], sy, ey, true);
                }

                counter++;
            }

        }

        return counter;
    }

    /**
     * Convenience form using the default 8-pixel cells.
     */
    public static double getVisibleRatio(View targetView) {
        return getGridVisibleRatio(targetView, GRID_SIZE);
    }

     /**
      * Returns the fraction of the target's visible rect not covered by views drawn after it. It
      * is 0 for a null target or a rect smaller than one cell.
      */
     public static double getGridVisibleRatio(View targetView, int scale) {

        if (targetView == null)
            return 0;

        long start = System.currentTimeMillis();

        Rect rr = new Rect();
        targetView.getGlobalVisibleRect(rr);

        int targetWidth = rr.right - rr.left;   // Target View Width
        int targetHeight = rr.bottom - rr.top;  // Target View Height

        int gridWidth = targetWidth / scale;    // 가로 격자 수
        int gridHeight = targetHeight / scale;  // 세로 격자 수

        // 격자 수가 zero 일 경우
        if ((gridWidth <= 0) || (gridHeight <= 0))
            return 0;

        boolean[][] gridCover;
        gridCover = new boolean[gridWidth][gridHeight];

        for (int i = 0; i < gridWidth; i++) {
            Arrays.fill(gridCover[i], false);
        }

        try {
            // Walks up from the target one ancestor at a time. At each level, only the siblings
            // after the current view in child order are counted, since they are drawn on top of
            // it.
            View prev = targetView;

            while (true) {

                if (prev.getParent() == null || (!(prev.getParent() instanceof ViewGroup))) {
                    break;
                }
                ViewGroup parent = (ViewGroup) prev.getParent();
                boolean found = false;

                for (int k = 0; k < parent.getChildCount(); k++) {
                    View v = parent.getChildAt(k);

                    if (v == prev) {
                        // prev 이전의 뷰는 스킵한다
                        found = true;
                        continue;
                    } else if (!found) {
                        continue;
                    }
                    // prev의 동생들만 셈한다
                    markCoverage(v, rr, gridCover, scale);
                }

                // The walk stops once the root view group's children have been processed.
                if(parent.getParent()==null) break;

                prev = parent;

            }
        } catch (Throwable e) {
            // If the walk throws, the ratio is still computed from the cells marked up to that
            // point.
            int coverAreaCount = 0;

            for (int i = 0; i < gridCover.length; i++) {
                for (int j = 0; j < gridCover[0].length; j++) {
                    if (gridCover[i][j])
                        coverAreaCount++;
                }
            }

            double ratio = (double) (gridWidth * gridHeight - coverAreaCount) / (gridWidth * gridHeight);
            return ratio;
        }

        int coverAreaCount = 0;

        for (int i = 0; i < gridCover.length; i++) {
            for (int j = 0; j < gridCover[0].length; j++) {
                if (gridCover[i][j])
                    coverAreaCount++;
            }
        }

        double ratio = (double) (gridWidth * gridHeight - coverAreaCount) / (gridWidth * gridHeight);
        return ratio;
    }

    // 보이는 뷰 v 가 box 사각형과 겹치는 격자를 gridCover 에 표시한다.
    private static void markCoverage(View v, Rect box, boolean[][] gridCover, int scale) {
        // Hidden views never cover anything.
        if (!v.isShown())
            return; // 렌더링 안된 객체 등은 false로 놔둠
        else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // A view group with a background, or a FrameLayout with a foreground, is treated as
            // opaque over its whole visible rect. Without either, only its children can cover the
            // target.
            Drawable d = vg.getBackground();

            // 배경이 없는 FrameLayout 은 foreground 를 확인한다
            if (vg instanceof FrameLayout && d == null) {
                d = ((FrameLayout) vg).getForeground();
            }

            if (d != null) {
                // 보이는 뷰그룹은 자신만 체크해서 제거하고 자식들로는 내려가지 않는다.
                markViewCoverage(vg, box, gridCover, scale);
                return;
            } else {
                // 자신만의 배경이 없는 경우, 자식들을 검사한다.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    // Recursion continues down through groups that have no drawable until it
                    // reaches leaf views or groups that do.
                    markCoverage(vg.getChildAt(i), box, gridCover, scale);
                }
            }
        } else {
            // 일반 뷰인 경우,
            markViewCoverage(v, box, gridCover,scale);
        }
    }


    // v 가 box 와 겹치는 격자를 true 로 채운다
    private static void markViewCoverage(View v, Rect box, boolean[][] gridCover, int scale) {

        // Marks the cells where v's visible rect intersects box. Because the intersection lies
        // inside box, every index stays within the grid.
        Rect r1 = new Rect();
        v.getGlobalVisibleRect(r1);

        Rect r2 = new Rect();

        // 소스 사각형과 타겟 사각형의 겹치는 면적을 r2 로 리턴한다.
        if (r2.setIntersect(r1, box)) {
            // Partial cells count as covered at the start edge: an overlap from offset 3 to 10
            // with scale 8 marks cell 0 only.
            int sx = (r2.left - box.left) / scale;
            int ex = (r2.right - box.left) / scale;
            int sy = (r2.top - box.top) / scale;
            int ey = (r2.bottom - box.top) / scale;

            for (int x = sx; x < ex; ) {

                try {
                    Arrays.fill(gridCover[x++], sy, ey, true);

                } catch (Exception e) {
                    throw e;
                }
            }

        }
    }

    // 스크린 안에 보이는 면적의 비율, 크기를 알 수 없으면 -1
    public static double getScreenVisibleRatio(View targetView) {
        // Unlike isVisibleEnough, this only measures screen clipping and ignores overlapping
        // views. A null or hidden view gives 0.
        double viewRatio = 0;

        if (targetView != null && targetView.isShown()) {
            int screenHeight = AndroidUtils.getScreenHeight(targetView.getContext());
            int screenWidth = AndroidUtils.getScreenWidth(targetView.getContext());

            Rect rect = new Rect();
            targetView.getGlobalVisibleRect(rect);

            int visibleWidth = rect.width();
            // The right and bottom edges are clipped to the screen in the same way as in
            // isVisibleEnough.
            if (rect.right > screenWidth) visibleWidth = screenWidth - rect.left;
            int visibleHeight = rect.height();
            if (rect.bottom > screenHeight) visibleHeight = screenHeight - rect.top;

            int width = targetView.getWidth();
            int height = targetView.getHeight();

            // 레이아웃 전이면 측정된 크기를 사용한다
            if (width <= 0 || height <= 0) {
                width = targetView.getMeasuredWidth();
                height = targetView.getMeasuredHeight();
            }

            if (width <= 0 || height <= 0) return -1;

            // Example: a 400x200 view with only its top 100 px on screen gives 400*100/(400*200) =
            // 0.5.
            viewRatio = (double) (visibleWidth * visibleHeight) / (width * height);
        }

        return viewRatio;
    }

}
