/*
 * Shows AdFit banner ads inside a RelativeLayout. loadAd marks loading as wanted and posts
 * refreshRunnable, which calls requestAd to queue a Volley request built from ClientParams when
 * the screen is on, unlocked and focused. responseListener parses the JSON, keeps the first ad as
 * bannerAd, resizes the container from the slot size and hands the ad to renderAd. renderAd loads
 * the ad's HTML into the hidden one of two AdWebViews. When that view reports it has loaded,
 * swapViews shows it and destroys the old one, and viewability tracking runs until the ad's vimp
 * URL is fired. Window focus, attach, detach, screen-on broadcasts, pause, resume and destroy
 * start or stop the refresh timer on the shared Handler.
 */
package com.kakao.adfit.ads.ba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kakao.adfit.ads.AdError;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.AdLoadException;
import com.kakao.adfit.ads.AdLoader;
import com.kakao.adfit.ads.AdLog;
import com.kakao.adfit.ads.AdWebView;
import com.kakao.adfit.ads.ClientParams;
import com.kakao.adfit.common.report.MobileReportLibrary;
import com.kakao.adfit.common.volley.toolbox.StringRequest;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.DefaultRetryPolicy;
import com.kakao.adfit.common.json.AdResponse;
import com.kakao.adfit.common.json.EventTracker;
import com.kakao.adfit.common.json.ImpResponse;
import com.kakao.adfit.common.json.Status;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.DebugUtil;
import com.kakao.adfit.common.util.PermissionUtils;
import com.kakao.adfit.common.util.RefreshSettings;
import com.kakao.adfit.common.util.StringUtils;
import com.kakao.adfit.common.viewable.ViewabilityChecker;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * BannerAdView는 AdFit 배너 광고를 표시하는 View입니다.
 * 
 * 앱의 광고를 표시하고자 하는 액티비티에 BannerAdView를 추가하고, 클라이언트 아이디를 입력하여 주십시오.
 */
public class BannerAdView extends RelativeLayout {

	/**
	 * Appends a number from 0 to 99 taken from the clock, so log lines from separate instances can
	 * carry different tags.
	 */
	private String tag = BannerAdView.class.getSimpleName() + System.currentTimeMillis() % 100;

	/**
	 * Bounds in seconds that setRequestInterval clamps to outside debug mode; the default of 60 is
	 * used when the layout gives no value.
	 */
	private static final int MIN_REQUEST_INTERVAL = 30;
    private static final int MAX_REQUEST_INTERVAL = 120;
	private static final int DEFAULT_REQUEST_INTERVAL = 60;

	/**
	 * Attribute names that readAttributes reads from the layout XML without a namespace.
	 */
	private static final String ATTR_REQUEST_INTERVAL = "requestInterval";
	private static final String ATTR_CLIENT_ID = "clientId";

	private AdListener adListener;
	private String clientId = null;
	private int requestInterval = DEFAULT_REQUEST_INTERVAL;
	/**
	 * Ad size in dp, replaced by setAdUnitSize, which the response's slot size also drives;
	 * adHeight sets the container height in the constructor.
	 */
	private int adWidth = 200;
    private int adHeight = 50;
	private RelativeLayout adContainer = null;
	/**
	 * Two views used in turn: webViews[currentIndex] is shown while webViews[loadIndex] loads;
	 * swapViews advances both indices together, so they always differ.
	 */
	protected AdWebView[] webViews;
	protected int currentIndex = 1;
	protected int loadIndex = 0;
	/**
	 * Set once loadAd succeeds; scheduleRefresh and the attach and resume paths do nothing until
	 * it is true.
	 */
	private boolean loadRequested = false;
	/**
	 * True while a request is in flight, so refreshRunnable skips requesting; both listeners and
	 * the failure paths in requestAd clear it.
	 */
	private boolean isOnRequest = false;
	private boolean isWindowFocused = true;
	private boolean isPaused = false;
    private long lastResponseTime = 0L;
	/**
	 * Wall-clock ms of the last request sent; both refreshRunnable and scheduleRefresh measure
	 * elapsed time from it. Its starting value of zero makes the first check pass.
	 */
	private long lastRequestTime = 0L;
	/**
	 * Created only when the permission check passes in the constructor; while it is null, no
	 * refresh is ever scheduled.
	 */
	private Handler handler; 
	BroadcastReceiver screenReceiver;
	private ViewabilityChecker viewabilityTracker;

	/**
	 * Runs one refresh tick that may send a request and then posts itself again; it first removes
	 * any queued copy so only one stays pending.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if(handler != null) {
				handler.removeCallbacks(this);
			}

			if(isPaused) {
				return ;
			}
			
			long currentTime = System.currentTimeMillis();
			long elapsedTime = currentTime - lastRequestTime;
			// An interval of zero or less falls back to 30 s here, converted to ms below. Example:
			// with interval 60 and the last request 45 s ago, elapsed is 45000, below 60000, so no
			// request is sent unless debug mode is on.
			long timeoutInterval = (requestInterval > 0) ? requestInterval : MIN_REQUEST_INTERVAL;
			timeoutInterval *= 1000;
			
			AdLog.log(tag, "isOnRequest = " + isOnRequest + ", elapsed = " + elapsedTime + ", refresh = " + requestInterval);

			// 화면 켜짐 여부
            boolean available = DeviceUtils.isScreenOn(getContext());

			// Debug mode skips the elapsed-time check and requests on every tick.
			if (!isOnRequest && (elapsedTime > timeoutInterval || AdLog.isDebug())) {
				// 화면 잠금 여부
				boolean hasPrivacyError = DeviceUtils.isLocked(getContext());

				// 잠금 화면 위에 표시되는 Activity에서는 잠금 상태에서도 광고를 요청합니다.
				if(getContext() instanceof Activity) {
					WindowManager.LayoutParams attributes = ((Activity)getContext()).getWindow().getAttributes();
					if(attributes != null && (attributes.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0) {
						hasPrivacyError = false;
					}
				}

				if (available && !hasPrivacyError && isWindowFocused) {
					lastRequestTime = System.currentTimeMillis();
					requestAd();
				}
			}

			// resume refresh scheduler
			if (isWindowFocused && available && requestInterval > 0 && handler != null) {
				handler.postDelayed(this, requestInterval * 1000);
			}
		}
	};

	/**
	 * Last ad parsed from a response; it also sets the refresh flag in requestAd and holds the
	 * event and viewability URLs.
	 */
	private BannerAd bannerAd;

	public BannerAdView(Context context) {
		this(context, null, 0);
	}

	public BannerAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        // Runs before the edit-mode return, so layout previews also pick up the attributes.
        readAttributes(context, attrs);

		if(isInEditMode()) {
			return ;
		}
		
		AdLog.log(tag, "initialize");
		
		setPadding(0, 0, 0, 0);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setBackgroundDrawable(null);
		
		adContainer = new RelativeLayout(getContext());
		adContainer.setVisibility(View.GONE);
		adContainer.setGravity(Gravity.CENTER);
		adContainer.setBackgroundColor(Color.TRANSPARENT);

		// Full-width container whose height is adHeight converted to px; setAdUnitSize may replace
		// these params later.
		LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(adHeight));
		adLayoutParams.addRule(RelativeLayout.BELOW);
		addView(adContainer, adLayoutParams);

		webViews = new AdWebView[2];

		// Single-pass loop, so break can skip the rest of setup when permissions are missing,
		// leaving handler null and refresh disabled.
		do {
			if(!PermissionUtils.checkMandatoryPermission(getContext())) {
				String guideMessage = "Ensure that you add the INTERNET, ACCESS_NETWORK_STATE in your AndroidManifest.xml";
				AdLog.logError(guideMessage);
				new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("AdFit Android SDK")
						.setMessage(guideMessage).setCancelable(false).show();
				break;
			}

			handler = new Handler();
			MobileReportLibrary.getInstance().initializeLibrary(getContext(), "YOUR_APP_KEY");
			MobileReportLibrary.getInstance().sendPendingCrashReport();
			AdLog.logInfo("Activated AdFit Ad");
		} while(false);
	}

    private void readAttributes(Context context, AttributeSet attrs) {
        if(context == null || attrs == null) {
            return ;
        }

        // A missing attribute yields 60, which setRequestInterval then clamps.
        int requestInterval = attrs.getAttributeIntValue(null, ATTR_REQUEST_INTERVAL, DEFAULT_REQUEST_INTERVAL);
        setRequestInterval(requestInterval);

        String cId = attrs.getAttributeValue(null, ATTR_CLIENT_ID);
        // An empty or missing client id leaves clientId unset.
        if(!StringUtils.isNotEmpty(cId)) {
            return ;
        }

        setClientId(cId);
    }

	/**
	 * 배너 광고의 가로/세로 길이를 설정할 수 있습니다.
	 * 
	 * setAdUnitSize("320x50");
	 * 
	 * @param size "가로x세로" 형식의 크기 문자열
	 */
	public void setAdUnitSize(String size) {
		if(size == null) {
			return ;
		}
		
		// Example: "320X50" becomes "320x50" and splits into 320 and 50; a parse error such as
		// "abc" lands in the catch and keeps the old size.
		size = size.toLowerCase();
		String[] wh = size.split("x");
		try {
			if(wh.length != 2 && (Integer.parseInt(wh[0]) < 0 || Integer.parseInt(wh[1]) < 0)) {
				return ;
			}

			adWidth = Integer.parseInt(wh[0]);
			adHeight = Integer.parseInt(wh[1]);

			if(adContainer != null) {
				// set maximum width if the width is 320
				LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						(adWidth == 320 ? LayoutParams.MATCH_PARENT : dpToPx(adWidth)), dpToPx(adHeight)
				);
				adContainer.setLayoutParams(layoutParams);
			}
		} catch(Exception e) {
			AdLog.logInfo("Try correct size string, please");
		}
	}

	/**
	 * 배너 광고 클라이언트 아이디를 입력합니다.
	 * 
	 * setClientId("77d");
	 * 
	 * @param clientId 클라이언트 아이디
	 */
	public void setClientId(String clientId) {
		AdLog.log(tag, "setClientId : " + clientId);

		this.clientId = clientId;
	}

    /**
     * 배너 광고 갱신 간격을 설정합니다.
     *
     * setRequestInterval(60);
     *
     * @param requestInterval 30~120 사이 값(초단위), 0 이하이면 갱신하지 않습니다.
     */
	public void setRequestInterval(int requestInterval) {
        // Stored first, so debug mode keeps the value as given with no clamping.
        this.requestInterval = requestInterval;
        if (AdLog.isDebug()) {
            return ;
        }

        // skip too little and much interval and accept zero for the disable option.
        if (requestInterval < MIN_REQUEST_INTERVAL) {
            this.requestInterval = MIN_REQUEST_INTERVAL;
        } else if (requestInterval > MAX_REQUEST_INTERVAL) {
            this.requestInterval = MAX_REQUEST_INTERVAL;
        }

        if (requestInterval <= 0) {
            this.requestInterval = 0;
        }

        AdLog.log(tag, "setRequestInterval : " + this.requestInterval);
    }
	
	/**
	 * Returns the view at index, creating it on first use, and always cleared and hidden so it can
	 * load new content off-screen. Returns null after destroy, because adContainer is null then.
	 */
	private AdWebView getWebView(int index) {
		if(adContainer == null) {
			return null;
		}

		if(webViews[index] == null) {
			AdLog.log(tag, "WEBVIEW #" + index + " 생성!!");
			webViews[index] = new AdWebView(getContext());
		}
		
		webViews[index].clearContent();
		webViews[index].setVisibility(View.GONE);
		
		return webViews[index];
	}

	/**
	 * Removes the view from the container before destroying it, then clears the slot so getWebView
	 * makes a fresh view next time.
	 */
	private void destroyWebView(int index) {
		if(webViews == null || webViews[index] == null) {
			return ;
		}
		
		AdLog.log(tag, "WEBVIEW #" + index + " 제거!!");
		adContainer.removeView(webViews[index]);
		webViews[index].destroy();
		webViews[index] = null;
	}

	/**
	 * Loads the ad's HTML into the view at loadIndex; nothing is shown until that view's ready
	 * listener calls swapViews.
	 */
	private void renderAd(final BannerAd ad) {
		AdLog.log(tag, "광고 View 영역 갱신 (타입 : HTML)");
		
		AdWebView webView = getWebView(loadIndex);
		if(webView == null) {
			return ;
		}

		// WebView 이벤트 리스너 등록
		webView.setOnReadyListener(new AdWebView.ReadyListener() {
			@Override
			public void onLoaded() {
				AdLog.log(tag, "!!!! onShowAdScreen !!!!");
				swapViews();
				if(adListener != null) {
					adListener.onAdLoaded();
				}

				// Call viewability only when vimp is not ok.
				if(ad != null && !ad._vimpOk) {
					startViewability();
				}
			}
		});
		webView.setOnOpenListener(new AdWebView.OpenListener() {
			@Override
			public void onClicked() {
				AdLog.log(tag, "Ad Clicked: send async request. ");
				if(adListener != null) {
					adListener.onAdClicked();
				}

				// send click event
				trackEvent("click");
			}
		});

		webView.setOnErrorListener(new AdWebView.ErrorListener() {
			@Override
			public void onError() {
				if(adListener != null) {
					adListener.onAdFailed(AdError.FAIL_TO_DRAW.getErrorCode());
				}
			}
		});

		webView.loadHtml(ad.html);
	}

	// shows the newly loaded web view and releases the previous one
	private void swapViews() {
		// After destroy both are null, so a late onLoaded reports FAIL_TO_DRAW instead of drawing.
		if(adContainer == null || webViews == null) {
			if(adListener != null) {
				adListener.onAdFailed(AdError.FAIL_TO_DRAW.getErrorCode());
			}
			return ;
		}
		
		if(adContainer.getVisibility() != View.VISIBLE) {
			adContainer.setVisibility(View.VISIBLE);
		}
		
		// Queued on the calling thread's looper, so the swap runs after the current callback
		// returns.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if(webViews == null) {
					return ;
				}

				// swap visibility of two webviews.
				AdWebView oldWebView = getActiveView();
				if(oldWebView != null) {
					webViews[currentIndex].clearContent();
					webViews[currentIndex].setVisibility(View.INVISIBLE);
					destroyWebView(currentIndex);
				}
				
				// Trace: loadIndex starts at 0 and currentIndex at 1. After the first swap they
				// are 1 and 0, so view 0 is shown and the next ad loads into 1. After the second
				// swap they are 0 and 1, and view 0 has been destroyed above.
				loadIndex = (++loadIndex) % 2;
				currentIndex = (++currentIndex) % 2;
				if(webViews[currentIndex] != null) {
					webViews[currentIndex].setVisibility(View.VISIBLE);
					adContainer.addView(webViews[currentIndex], new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
				}
			}
		});
	}

	private void startViewability() {
		// Ends any running checker first, so at most one tracks the container.
		stopViewability();

		if(!StringUtils.isNotEmpty(bannerAd.vimpUrl)) {
			return ;
		}

		final ViewabilityChecker.ViewableListener vl = new ViewabilityChecker.ViewableListener() {
			@Override
			public void onViewableSuccess(ArrayList<String> completeList) {
				if (completeList == null) {
					return ;
				}

				// Fires each completed URL; a match with vimpUrl marks the ad, so later attaches
				// and loads skip tracking it.
				for(String url : completeList) {
					AdLoader.getInstance(getContext()).request(url);
					if(bannerAd.vimpUrl.equals(url)) {
						bannerAd._vimpOk = true;
					}
				}
			}

			@Override
			public void onViewableError() {
				stopViewability();
			}
		};

		try {
			RelativeLayout stageView = adContainer;
			// Tracking runs only when the container sits in an activity; otherwise no checker
			// starts.
			if(ViewabilityChecker.isViewInActivity(stageView)) {
				ViewabilityChecker.Builder builder = new ViewabilityChecker.Builder(stageView, vl);
				builder.addTag(bannerAd.vimpUrl);

				// check viewable request time and area.
				if(bannerAd.viewable != null) {
					if(bannerAd.viewable.time > 0) {
						builder.setMinDuration(bannerAd.viewable.time);
					}
					if(bannerAd.viewable.area > 0) {
						builder.setMinRatio(bannerAd.viewable.area);
					}
				}

				viewabilityTracker = builder.build();
				viewabilityTracker.start();
			}
		} catch(Exception e) {
			// Any failure here is reported rather than thrown, so the ad stays shown without
			// tracking.
			MobileReportLibrary.getInstance().sendCrashReport(e);
		}
	}

	private void stopViewability() {
		if(viewabilityTracker != null) {
			viewabilityTracker.finish();
			viewabilityTracker = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Stored for refreshRunnable and the "b" query parameter; losing focus also cancels the
		// pending tick.
		isWindowFocused = hasWindowFocus;
		AdLog.log(tag, "onWindowFocusChanged : " + hasWindowFocus);

        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        if (hasWindowFocus) {
            scheduleRefresh();
        }
	}

    private void scheduleRefresh() {
        if(loadRequested && requestInterval > 0 && handler != null) {
            handler.removeCallbacks(refreshRunnable);

            long nowTime = System.currentTimeMillis();
            // Waits only for the rest of the interval. Example: with interval 60 and the last
            // request 45 s ago, the delay is 15000 ms; at 70 s ago it is negative, so the tick
            // runs at once.
            long delay = requestInterval * 1000 - (nowTime - lastRequestTime);
            handler.postDelayed(refreshRunnable, (delay > 0) ? delay : 0);
        }
    }

	/**
	 * onResume에서 사용합니다.
	 * 배너 광고 갱신을 시작합니다.
	 */
	public void resume() {
		// Clears the flag that makes refreshRunnable return early, then restarts the timer if
		// loading was asked for.
		isPaused = false;
        if (loadRequested && requestInterval > 0) {
            scheduleRefresh();
        }
	}
	
	/**
	 * onPause, finish 등에서 사용합니다.
	 * 배너 광고 갱신을 멈춥니다.
	 */
	public void pause() {
		isPaused = true;
		// Viewability stops too; it restarts on the next loaded ad, or on attach while _vimpOk is
		// false.
		stopViewability();
		if(handler != null) {
			handler.removeCallbacks(refreshRunnable);
		}
	}

	/**
	 * onDestroy에서 사용합니다.
	 * 배너 광고를 종료하고 메모리를 해제합니다.
	 */
	public void destroy() {
		isPaused = true;
		// An interval of 0 stops refreshRunnable and scheduleRefresh from posting again, even if a
		// callback arrives later.
		requestInterval = 0;

		if(handler != null) {
			handler.removeCallbacks(refreshRunnable);
		}
		
		// Both slots are cleared, and destroyWebView ignores empty ones; this must run before
		// adContainer is nulled, because it removes views from it.
		destroyWebView(loadIndex);
		destroyWebView(currentIndex);

		if(adContainer != null) {
			adContainer.setVisibility(View.GONE);
			adContainer.removeAllViews();
			adContainer = null;
		}

		// With webViews and adContainer null, getWebView, swapViews and getActiveView return
		// early, so late responses draw nothing.
		webViews = null;
		AdLog.logInfo("Terminated AdFit Ad");
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AdLog.log(tag, "onAttachedToWindow()");
		
		// register screen on receiver
		registerScreenReceiver();

		if(handler != null) {
			// remove previous request call.
			handler.removeCallbacks(refreshRunnable);

            // ad will be refreshed only when load method called.
            if (loadRequested && requestInterval > 0) {
                // Resumes the timer with the remaining delay and, for an ad not yet counted as
                // viewable, restarts the tracking that detach stopped.
                scheduleRefresh();

                // ad will call viewability tracker only when vimp_ok is false.
                if (bannerAd != null && !bannerAd._vimpOk) {
                    startViewability();
                }
            }
		} else {
			AdLog.log(tag, "onAttachedToWindow() mRequestHandler = null");
		}

		// placeholder for the layout editor preview
		if(isInEditMode()) {
			// Edit mode skipped the constructor setup, so a fresh container with a label is built
			// here; the text size is adHeight/2, which is 25 with the default height of 50.
			adContainer = new RelativeLayout(getContext());
			adContainer.setVisibility(View.VISIBLE);
			adContainer.setGravity(Gravity.CENTER);
			adContainer.setBackgroundColor(Color.argb(255, 0, 153, 204));

			TextView adTextView = new TextView(getContext());
			adTextView.setTextColor(Color.WHITE);
			adTextView.setTextSize(adHeight / 2);
			adTextView.setText("AdFit Ad Area");
			adTextView.setGravity(Gravity.CENTER);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			adContainer.addView(adTextView, layoutParams);

			LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(adHeight));
			adLayoutParams.addRule(RelativeLayout.BELOW);
			addView(adContainer, adLayoutParams);

			setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		AdLog.log(tag, "onDetachedFromWindow()");

		// Undoes what onAttachedToWindow started: the receiver, viewability tracking and the
		// pending refresh tick.
		unregisterScreenReceiver();
		stopViewability();

		if(handler != null) {
			AdLog.logWarning("Ad has been detached from window. Stop ad refresh.");
			handler.removeCallbacks(refreshRunnable);
		}

		super.onDetachedFromWindow();
	}

	// resumes ad refresh when the screen turns on.
	private void registerScreenReceiver() {
		Context context = getContext();
		if(context == null) {
			return ;
		}

		// Registered once; a second attach while the receiver is still registered reuses it.
		if(screenReceiver == null) {
			screenReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if(StringUtils.isEmpty(action)) {
						return ;
					}

					switch(action) {
						case Intent.ACTION_SCREEN_ON:
							// Only screen-on is handled, and only for a shown view;
							// scheduleRefresh still needs loadRequested and a handler.
							if(isShown()) {
                                scheduleRefresh();
							}
							break;
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			context.registerReceiver(screenReceiver, filter);
		}
	}

	private void unregisterScreenReceiver() {
		Context context = getContext();
		if(context == null) {
			return ;
		}

		if(screenReceiver != null) {
			try {
				context.unregisterReceiver(screenReceiver);
			} catch(Exception e) {
				MobileReportLibrary.getInstance().sendCrashReport(e);
			}
			screenReceiver = null;
		} else {
			// Unregistering with no receiver is sent as a crash report instead of throwing.
			MobileReportLibrary.getInstance().sendCrashReport(new Exception("BroadCastReceiver null"));
		}
	}

	protected AdWebView getActiveView() {
		return (webViews != null) ? webViews[currentIndex] : null;
	}

	private int dpToPx(int dp) {
		// Truncates toward zero: 50 dp at density 1.5 is 75 px, and 33 dp at 1.5 is 49 px.
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int)(dp * density);
	}

	/**
	 * 배너 광고 이벤트 리스너를 등록합니다.
	 */
	public void setAdListener(AdListener adListener) {
		AdLog.log(tag, "set ad listener");
		this.adListener = adListener;
	}

	//------------------------------------------------------------------------------------------------ 광고 로딩
	private Response.Listener<String> responseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			AdLog.log(tag, "Ad Loaded");
			// Cleared first, so the next tick can request even if parsing fails.
			isOnRequest = false;

			try {
				JSONObject jsonObject = new JSONObject(response);
				AdResponse adResponse = new AdResponse(BannerAd.class);
				adResponse.importFromJson(jsonObject);
				Status status = adResponse.status;
				if(status != null) {
					// A non-200 status only broadcasts its message; parsing continues.
					if(status.code != 200) {
						DebugUtil.broadcastMsg(getContext(), status.message);
					}
				}

				// ad response callback by reference/inventory case.
				ImpResponse impResponse = adResponse.impResponse;
				if(impResponse != null && impResponse.ads != null && impResponse.ads.size() != 0) {
					// Only the first ad in the list is used.
					bannerAd = (BannerAd) adResponse.impResponse.ads.get(0);
				} else {
					AdLog.logInfo(AdError.NO_AD.toString());
					if(adListener != null) {
						adListener.onAdFailed(AdError.NO_AD.getErrorCode());
					}
					return ;
				}

				// update ad view size
				if(adResponse.impResponse.slot != null) {
					// The slot's size string resizes the container through setAdUnitSize before
					// rendering.
					setAdUnitSize(adResponse.impResponse.slot.size);
				}
			} catch (Exception e) {
				if(adListener != null) {
					adListener.onAdFailed(AdError.INVALID_AD.getErrorCode());
				}

				AdLog.logInfo(AdError.INVALID_AD.toString());
				return ;
			}

			// Runs outside the try, so exceptions from rendering are not reported as INVALID_AD.
			renderAd(bannerAd);
			lastResponseTime = System.currentTimeMillis();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			AdLog.log(tag, "Ad Failed");
			isOnRequest = false;

			if(adListener != null) {
				// Every failure reports HTTP_FAILED; 400 and 403 server replies only add a log
				// hint.
				adListener.onAdFailed(AdError.HTTP_FAILED.getErrorCode());
			}

			if(error instanceof ServerError) {
				ServerError httpError = (ServerError)error;
				if(httpError.networkResponse == null) {
					return ;
				}

				switch (httpError.networkResponse.statusCode) {
					case 400:
						AdLog.logInfo("Check your client ID, please.");
						break;
					case 403:
						AdLog.logInfo("Check your package name and client ID, please.");
						break;
				}
			}
		}
	};

	/**
	 * 배너 광고를 요청합니다.
	 */
	public void loadAd() {
		// Without a client id, nothing is scheduled and loadRequested stays false.
		if(StringUtils.isEmpty(clientId)) {
			AdLog.logError(AdError.UNKNOWN_CLIENT_ID.toString());
			return ;
		}

        loadRequested = true;
        if (handler != null) {
            // Posts the first tick at once; without a handler, loading is recorded but no request
            // is ever sent.
            handler.postDelayed(refreshRunnable, 0L);
        }
	}

	private void requestAd() {
		isOnRequest = true;
		// A request after an ad has been received refreshes it.
		RefreshSettings.getInstance().setRefreshRequest(bannerAd != null);

		Uri.Builder builder = Uri.parse(AdLog.getServerUrl()).buildUpon();
		Map<String, String> map = null;
		try {
			// Query parameters are built from the context and client id; an AdLoadException maps
			// to its own error code, and any other exception to SDK_EXCEPTION.
			map = ClientParams.buildRequestParams(getContext(), clientId);
		} catch(Exception e) {
			if(e instanceof AdLoadException) {
				isOnRequest = false;
				AdLoadException adLoadException = (AdLoadException)e;
				if(adListener != null) {
					adListener.onAdFailed(adLoadException.getErrorCode().getErrorCode());
				}
				return ;
			}

			MobileReportLibrary.getInstance().sendCrashReport(e);
			// No request is sent on this path either.
			isOnRequest = false;
			if(adListener != null) {
				adListener.onAdFailed(AdError.SDK_EXCEPTION.getErrorCode());
			}
			return ;
		}

		for(Map.Entry<String, String> entry : map.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}

		// "F" when the window is focused and the view is shown, otherwise "B".
		builder.appendQueryParameter("b", (isWindowFocused && isShown()) ? "F" : "B");

		StringRequest request = new StringRequest(builder.toString(), responseListener, errorListener);

		// set retry policy
		DefaultRetryPolicy policy = new DefaultRetryPolicy(2500, 0, 1.0F);
		// Volley policy: 2500 ms timeout, no retries, backoff multiplier 1.0.
		request.setRetryPolicy(policy);
		AdLoader.getInstance(getContext()).addToRequestQueue(request);
	}

	private void trackEvent(String type) {
		if(bannerAd == null || bannerAd.events == null) {
			return ;
		}

		// Fires every tracker whose type matches exactly, e.g. all "click" entries on a click;
		// empty URLs are skipped.
		for(EventTracker et : bannerAd.events) {
			if(!et.type.equals(type)) {
				continue;
			}

			if(StringUtils.isNotEmpty(et.url)) {
				AdLoader.getInstance(getContext()).request(et.url);
			}
		}
	}
}
