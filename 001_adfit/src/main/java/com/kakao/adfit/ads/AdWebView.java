package com.kakao.adfit.ads;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.kakao.adfit.common.inappbrowser.activity.IABActivity;
import com.kakao.adfit.common.report.MobileReportLibrary;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.Reflection;
import com.kakao.adfit.common.util.RootingCheckFactory;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * View for webview<br>
 * 
 */
public class AdWebView extends WebView {

	/** LOGTAG */
	private static final String LOGTAG = AdWebView.class.getSimpleName();

	/** Window Shade 광고 여부 */
	private boolean mIsInterstitial;

	/**
	 * 페이지 Load 상태
	 */
	private AtomicBoolean pageLoaded = new AtomicBoolean(false);

	/** 웹뷰 리스너 */
	static class AdWebViewListener {
		/** 광고내용 로딩 완료 리스너 */
		private OnAdLoadedListener mOnAdLoadedListener;
		/** 오픈 클릭 리스너 */
		private OnClickedListener mOnClickedListener;
		/** 에러 리스너 */
		private OnErrorListener mOnErrorListener;
	}

	/** 웹뷰 리스너 관리 */
	private AdWebViewListener mViewListener = new AdWebViewListener();

	//-----------------------------------------------------------------
	// callback
	//-----------------------------------------------------------------

	/**
	 * Get Ready Listener
	 * 
	 * @return OnAdLoadedListener to add or remove a listener
	 */
	public OnAdLoadedListener getOnReadyListener() {
		return mViewListener.mOnAdLoadedListener;
	}

	/**
	 * 광고내용 로딩 완료 Listener 등록<br>
	 * 
	 * @param onAdLoadedListener
	 *            등록할 Ready Listener
	 */
	public void setOnReadyListener(OnAdLoadedListener onAdLoadedListener) {
		mViewListener.mOnAdLoadedListener = onAdLoadedListener;
	}

	/**
	 * Get Open Listener
	 * 
	 * @return OnClickedListener to add or remove a listener
	 */
	public OnClickedListener getOnOpenListener() {
		return mViewListener.mOnClickedListener;
	}

	/**
	 * 광고내용 링크까지 클릭시 Listener 등록<br>
	 * 
	 * @param onClickedListener
	 *            등록할 Open Listener
	 */
	public void setOnOpenListener(OnClickedListener onClickedListener) {
		mViewListener.mOnClickedListener = onClickedListener;
	}

	/**
	 * Get Error Listener
	 * 
	 * @return OnErrorListener to add or remove a listener
	 */
	public OnErrorListener getOnErrorListener() {
		return mViewListener.mOnErrorListener;
	}

	/**
	 * 광고내용 로딩 중 오류 발생 시 Listener 등록<br>
	 * 
	 * @param onErrorListener
	 *            에러 리스너
	 * @see {@link AdError}
	 */
	public void setOnErrorListener(OnErrorListener onErrorListener) {
		mViewListener.mOnErrorListener = onErrorListener;
	}

	/**
	 * 광고내용 로딩 완료 리스너
	 * 
	 */
	public interface OnAdLoadedListener {
		/** 광고내용 로딩 완료 */
		void onLoaded();
	}

	/**
	 * 광고내용 링크 클릭 리스너
	 * 
	 */
	public interface OnClickedListener {
		/** 광고내용 링크 클릭 */
		void onClicked();
	}

	/**
	 * 광고 오류 리스너
	 * 
	 */
	public interface OnErrorListener {
		/** 광고 오류 */
		void onError();
	}

	/** 생성자 */
	public AdWebView(Context context) {
		this(context, false);
	}

	/** 생성자 */
	@SuppressWarnings("ResourceType")
	public AdWebView(Context context, boolean isInterstitialAd) {
		// Any exception from initialize is reported instead of thrown, so construction succeeds
		// even if setup stopped part way.
		super(context, null, -1);
		try {
			initialize(context, isInterstitialAd);
		} catch (Exception e) {
			MobileReportLibrary.getInstance().sendCrashReport(e);
		}
	}

	/** WebView 의 OVER_SCROLL_NEVER 옵션 설정 */
	@SuppressWarnings("JavaReflectionMemberAccess")
	@TargetApi(9)
	private static void disableOverScroll(WebView web) {
		Class<?> wClass = web.getClass();
		try {
			// The constant and setter are looked up by reflection. If either is missing, or any
			// step fails, the call has no effect.
			int OVER_SCROLL_NEVER = (Integer) wClass.getField("OVER_SCROLL_NEVER").get(web);
			Method setOverScrollMode = Reflection.getMethodQuietly(wClass, "setOverScrollMode", int.class);
			if (setOverScrollMode != null) {
				Reflection.invokeMethodQuietly(web, setOverScrollMode, OVER_SCROLL_NEVER);
			}
		} catch (Exception e) {
		}
	}

	/** WebView 의 HardwareAcceleration 옵션 설정 */
	@SuppressWarnings("JavaReflectionMemberAccess")
	@TargetApi(13)
	private static void disableHardwareAcceleration(AdWebView web) {
		try {
			// This switches the view to a software layer. It is called only below JELLY_BEAN.
			Method setLayerType = Reflection.getMethodQuietly(WebView.class, "setLayerType", int.class, Paint.class);
			if (setLayerType != null) {
				Reflection.invokeMethodQuietly(web, setLayerType, View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		catch (Exception e) {
		}
	}

	//-----------------------------------------------------------------
	// Inject Javascript / Page Load 성공여부
	//-----------------------------------------------------------------
	/** 페이지 로드 성공여부 */
	private boolean getPageLoaded() {
		return pageLoaded.get();
	}

	/** 페이지 로드 성공여부 설정 */
	private void setPageLoaded(boolean useShutDown) {
		// The previous value is discarded. This class only ever passes true, so once a page
		// finishes the flag stays set.
		pageLoaded.getAndSet(useShutDown);
	}

	//-----------------------------------------------------------------
	// 웹뷰 구성
	//-----------------------------------------------------------------

	/**
	 * Inject JavaScript
	 * 
	 * @param js
	 *            String
	 */
	public void injectJavaScript(String js) {
		// Scripts run only after onPageFinished has marked the page loaded. Earlier calls are
		// dropped, not queued.
		String mJavascript = "javascript:" + js;
		if (!URLUtil.isJavaScriptUrl(mJavascript)) {
			return;
		}
		try {
			if (getPageLoaded()) {
				AdCommon.debug(LOGTAG, "[InjectJavaScript] " + js);
				super.loadUrl(mJavascript);
			}

		} catch (Exception e) {
			// 특별한 처리를 하지 않음
			AdCommon.debug(LOGTAG, e.toString(), e);
		}
	}

	/**
	 * 웹뷰 초기화
	 * 
	 * @param context
	 *            Context
	 * @param isInterstitialAd
	 *            boolean Window Shade 광고여부
	 */
	@SuppressWarnings("deprecation")
	protected void initialize(Context context, boolean isInterstitialAd) {

		// The view is not focusable for key navigation but is focusable in touch mode. With the
		// touch listener below, a tap gives it focus.
		setFocusable(false);
		setFocusableInTouchMode(true);

		// 투명하게 (0x00rrggbb)
		setBackgroundColor(0);

		// 기본설정 로드
		WebSettings settings = getSettings();

		// injectJavaScript depends on JavaScript being enabled.
		settings.setJavaScriptEnabled(true);

		// UserAgent
		settings.setUserAgentString(DeviceUtils.getUserAgent(context));

		// DOM Storage
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			settings.setDomStorageEnabled(true);
		}

		// Multi Window 비 허가
		settings.setSupportMultipleWindows(false);
		// Password 비 저장 처리
		settings.setSavePassword(false);
		// 기본 text encoding 설정
		settings.setDefaultTextEncodingName("utf-8");
		// Auto Image Load
		settings.setLoadsImagesAutomatically(true);
		// 브라우저 Zoom기능
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		// Allow file access
		settings.setAllowFileAccess(true);
		// Scroll Bar 비 노출
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		// 캐쉬사용여부
		setCache(AdCommon.isUseAdCache());

		AdCommon.debug(LOGTAG, "Disable WebView Overscroll");
		disableOverScroll(this);
		// The software layer is applied only below API 16.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			disableHardwareAcceleration(this);
		}
		// Touch Listener
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Focus is requested on both down and up so page inputs can take keyboard focus.
				// Returning false leaves the event to the WebView's own handling.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!view.hasFocus()) {
							view.requestFocus();
						}
						break;
				}
				return false;
			}
		});

		// url 오픈용 WebViewClient 설정
		setWebViewClient(new AdWebViewClient());
		// Javascript Alert 설정
		setWebChromeClient(mWebChromeClient);
		// 전면광고 여부 설정
		mIsInterstitial = isInterstitialAd;
	}

	/** 웹뷰 재설정 */
	public void resetView() {

		// Clearing the body takes effect only after a page has loaded; see injectJavaScript.
		injectJavaScript("document.body.innerHTML='';");

		// 웹뷰에 Attach 된 모든 View 제거
		destroyDrawingCache();
		removeAllViews();

	}

	@Override
	public void destroy() {
		// resetView loads a script URL into this view, so it must run before super.destroy().
		resetView();
		// Javascript Alert 설정 해제
		mWebChromeClient = null;
		// Back Key 제거
		this.setOnKeyListener(null);

		super.destroy();
	}

	/**
	 * 브라우저 열기
	 * 
	 * @param url
	 *            url
	 * @return 성공 실패 여부
	 */
	public boolean openUrl(String url) {
		try {
			// INAPP BROWSER 호출.
			Intent intentIn = IABActivity.getIntent(getContext(), url);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so the latest URL wins.
			PendingIntent p = PendingIntent.getActivity(getContext(), 0, intentIn, PendingIntent.FLAG_UPDATE_CURRENT);
			p.send();
		}
		catch (Throwable t) {
			MobileReportLibrary.getInstance().sendCrashReport(t);
		}

		// This returns true even when sending fails, so shouldOverrideUrlLoading always consumes
		// the link.
		return true;
	}

	/**
	 * Ad HTML 읽기<br>
	 * baseUrl 은 광고 URL 의 scheme 을 따름.
	 * 
	 * @param html
	 *            String HTML
	 */
	public void loadAdHtml(String html) {

		String adUrl = AdCommon.getAdUrl();
		String adStageUrl = adUrl.substring(0, adUrl.indexOf(":")) + "://display.ad.daum.net/";

		// The base URL gives the HTML an origin for relative links and storage. No history URL is
		// set.
		loadDataWithBaseURL(adStageUrl, html, "text/html", "utf-8", null);
	}

	/** 광고 Webview 캐쉬설정 */
	public void setCache(boolean useCache) {
		if (useCache) {
			// Disabling the cache also clears the existing cache, including disk files.
			getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			setDrawingCacheEnabled(true);
		} else {
			getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			clearCache(true);
			setDrawingCacheEnabled(false);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		try {
			// The decision uses the window visibility, so a window sent to the background pauses
			// the page. A failed reflective call is ignored.
			if (visibility == VISIBLE) {
				//noinspection ResourceType
				WebView.class.getMethod("onResume").invoke(this);
			} else {
				WebView.class.getMethod("onPause").invoke(this);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Orientation
	 */
	public int getOrientation() {
		// Rotation constants map to degrees, with ROTATION_270 reported as -90. ROTATION_90 gives
		// 90, and unknown values are returned unchanged.
		int paramInt = getDefaultDisplay().getOrientation();

		switch (paramInt) {
			case Surface.ROTATION_0:
				paramInt = 0;
				break;
			case Surface.ROTATION_90:
				paramInt = 90;
				break;
			case Surface.ROTATION_180:
				paramInt = 180;
				break;
			case Surface.ROTATION_270:
				paramInt = -90;
				break;
		}
		return paramInt;
	}

	/** Get Def Display */
	@SuppressWarnings("deprecation")
	protected Display getDefaultDisplay() {
		return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	//--------------------------------------------------------------------------------

	/**
	 * WebView Client (Url 오픈용)
	 */
	private class AdWebViewClient extends WebViewClient {

		/** 기본 로딩 Time out */
		protected static final long DEFAULT_LOADING_TIMEOUT = 30 * 1000;

		/** Time out 여부 */
		AtomicBoolean timeout = null;

		/** 로딩 Delay 체크 쓰레드 */
		Thread checkLoadingDelay = null;

		/**
		 * The timeout flag is true from each page start until that page finishes or fails.
		 */
		public AdWebViewClient() {
			timeout = new AtomicBoolean(true);
		}

		ProgressDialog progressDialog = null;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			final AdWebView adWebview = view instanceof AdWebView ? (AdWebView) view : null;

			// 로딩 Delay Thread 가 아직 종료되지 않았을 경우
			try {
				// The previous watchdog is stopped first, so at most one runs per client.
				stopLoadingDelayThread();
				if (adWebview == null) {
					return;
				}
				timeout.set(true);

				// The watchdog sleeps 30 s (30 * 1000 ms). If timeout is still true afterwards,
				// onError is posted so the listener runs on the main thread.
				checkLoadingDelay = new Thread("CheckIfContentDelayLoading") {
					@Override
					public void run() {

						long nowTime = System.currentTimeMillis();
						try {
							AdCommon.debug(LOGTAG, "++++++++++++++++++++ Contents Loading ++++++++++++++++++++");
							// 로딩 시작부터 Time out 이
							// 될때까지 정해진 기간만큼 스레드를 일시
							// 정지(sleep) 후, Time out 타입 응답 처리
							Thread.sleep(DEFAULT_LOADING_TIMEOUT);
						} catch (InterruptedException e) {
							AdCommon.debug(LOGTAG, "++++++++++++++++++++ Thread has been interrupted ++++++++++++++++++++");
							// sleep cleared the flag, so it is set again for the test below.
							Thread.currentThread().interrupt();
						}
						// True only when a newer page start or a finish stopped this watchdog,
						// which then posts nothing; otherwise timeout decides.
						if (Thread.interrupted()) {
							AdCommon.debug(LOGTAG, "" + (System.currentTimeMillis() - nowTime) + " Millis");
						} else {
							AdCommon.debug(LOGTAG, "" + (System.currentTimeMillis() - nowTime) + " Millis");
							if (timeout.get()) {
								AdCommon.debug(LOGTAG, "++++++++++++++++++++ Thread timeout ++++++++++++++++++++");
								// Error callback 처리
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										if (adWebview.getOnErrorListener() != null) {
											adWebview.getOnErrorListener().onError();
										}
									}
								});

							} else {
								AdCommon.debug(LOGTAG, "++++++++++++++++++++ Success Loading ++++++++++++++++++++");
							}
						}
					}
				};
				checkLoadingDelay.start();

				// Interstitial 광고일 경우 페이지 로딩 진행률 표시 다이얼로그 설정
				if (mIsInterstitial) {

					// Only interstitial ads show this dialog. Cancelling it stops the page load. A
					// dialog of an earlier start is closed first.
					closeProgressDialog();
					progressDialog = ProgressDialog.show(adWebview.getContext(), "", "페이지를 불러오고 있습니다.\n잠시만 기다려주세요.", false);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							AdCommon.debug(LOGTAG, "Close window before expandable ad loaded");
							try {
								adWebview.stopLoading();
							} catch (Exception e) {
								MobileReportLibrary.getInstance().sendCrashReport(e);
							}
						}
					});
				}

			} catch (Exception e) {
				AdCommon.debug(LOGTAG, e.toString(), e);
				MobileReportLibrary.getInstance().sendCrashReport(e);
			}
			// super is called even if the setup above failed.
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// timeout is cleared before the watchdog is interrupted, so the interrupted watchdog
			// does not also post an error.
			timeout.set(false);
			stopLoadingDelayThread();
			try {
				if (mIsInterstitial) {
					closeProgressDialog();
				}
			} catch (Exception e) {
				AdCommon.debug(LOGTAG, e.toString(), e);
			}
			AdCommon.debug(LOGTAG, "Error: " + description);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 광고클릭시 오픈처리가 모두 AdWebView(iab) 에서 동작.
			AdWebView adWebView = view instanceof AdWebView ? (AdWebView) view : null;
			if (adWebView == null) {
				return false;
			}

			// 서버 로그를 위한 파라미터
			Uri.Builder ub = Uri.parse(url).buildUpon();
			if (url.startsWith("http")) {
				// b: 화면 노출 F, 백그라운드 B
				ub.appendQueryParameter("b", adWebView.isShown() ? "F" : "B");
				// r: Rooting가능 true:R, 아니오:N
				ub.appendQueryParameter("r", RootingCheckFactory.checkItOut().getRooted() ? "R" : "N");
			}

			String newUrl = ub.build().toString();
			AdCommon.debug(LOGTAG, "[shouldOverrideUrlLoading] " + newUrl);

			// INAPP BROWSER
			if (getOnOpenListener() != null) {
				// Daum info. 단축주소 Hold
				if (!url.contains("info.ad.daum.net")) {
					// Links to the info host do not fire onClicked, but they are still opened.
					getOnOpenListener().onClicked();
				}
			}
			// Every link goes to the in-app browser, so the WebView itself never navigates.
			return adWebView.openUrl(newUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			AdCommon.debug(LOGTAG, "[onPageFinished] " + url);

			// timeout is cleared even when the view is not an AdWebView.
			timeout.set(false);

			AdWebView adWebview = view instanceof AdWebView ? (AdWebView) view : null;

			// null 이면 처리하지 않음
			if (adWebview == null) {
				return;
			}

			view.requestLayout();
			view.invalidate();

			stopLoadingDelayThread();
			try {
				if (mIsInterstitial) {
					closeProgressDialog();
				}
			} catch (Exception e) {
				// 특별한 처리를 하지 않음
				AdCommon.debug(LOGTAG, e.toString(), e);
			}
			// The page is marked loaded before onLoaded, so the listener can inject JavaScript
			// right away.
			setPageLoaded(true);
			// Ready callback
			if (getOnReadyListener() != null) {
				getOnReadyListener().onLoaded();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			AdCommon.debug(LOGTAG, "Loaded resource: " + url);
			super.onLoadResource(view, url);
		}

		/** 로딩 Delay 체크용 쓰레드 종료 */
		private void stopLoadingDelayThread() {
			if (checkLoadingDelay != null && checkLoadingDelay.isAlive()) {
				// Interrupting only wakes the sleep; the thread then decides by timeout.
				checkLoadingDelay.interrupt();
				checkLoadingDelay = null;
			}
		}

		/** 프로그레스바 종료 */
		private void closeProgressDialog() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Javascript Alert
	 */
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				AdCommon.debug(LOGTAG, "Contents has been loaded");
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// A null view falls back to WebView's default alert handling.
			if (view == null) {
				return false;
			}
			try {
				// The alert becomes a non-cancelable dialog titled with the page URL. The page's
				// alert call waits until OK confirms the result.
				new AlertDialog.Builder(view.getContext()).setTitle(url).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setCancelable(false).create().show();
			} catch (Exception ignored) {

			}
			return true;
		}

		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);

			// When a FrameLayout with a focused VideoView is shown, the video is detached from the
			// frame and started directly.
			if (view instanceof FrameLayout) {
				FrameLayout frame = (FrameLayout) view;
				if (frame.getFocusedChild() instanceof VideoView) {
					VideoView video = (VideoView) frame.getFocusedChild();
					frame.removeView(video);
					video.start();
				}
			}
		};
	};
}
