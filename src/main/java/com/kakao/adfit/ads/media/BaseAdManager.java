/*
 * Loads one native ad and drives it from the network response to the screen, click handling and
 * tracking. loadAd requests the ad, and onSuccess parses the JSON, checks its status and content,
 * keeps the first ad in nativeAd and, when a MediaAdView is set, calls bind to fill the registered
 * views and attach click listeners. Views come from the setters or from attachAdContainer, which
 * finds them by resource id. An image ad reports loaded when its bitmap arrives, and a video ad
 * reports it when the observed player reaches STATE_PREPARED; both then send "rendered" trackers
 * and start a viewability check on containerView. Failures go through failAction, which shows a
 * fallback image and, for a valid video ad, a layout whose tap calls bind again; unbind and
 * release detach the player and stop the viewability check.
 */
package com.kakao.adfit.ads.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.adfit.ads.AbsAd;
import com.kakao.adfit.ads.AdCommon;
import com.kakao.adfit.ads.AdError;
import com.kakao.adfit.ads.AdHttpContext;
import com.kakao.adfit.ads.BuildConfig;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.media.widget.MediaObserver;
import com.kakao.adfit.ads.media.widget.OnCenterButtonClickListener;
import com.kakao.adfit.ads.na.NativeAd;
import com.kakao.adfit.common.inappbrowser.activity.IABActivity;
import com.kakao.adfit.common.json.AdResponseEx;
import com.kakao.adfit.common.json.EventTracker;
import com.kakao.adfit.common.util.DebugUtil;
import com.kakao.adfit.common.util.RootingCheckFactory;
import com.kakao.adfit.common.util.StringUtils;
import com.kakao.adfit.common.util.ViewableCheck;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class BaseAdManager extends AbsAd implements MediaObserver {

	private static final String LOGTAG = BaseAdManager.class.getSimpleName();

	/**
	 * Tracker type names. sendTrackType and startViewableCheck compare them against
	 * EventTracker.type in nativeAd.events.
	 */
	private static final String TRACK_DOWNLOADED = "downloaded";
	private static final String TRACK_RENDERED = "rendered";
	private static final String TRACK_VIEWABLE = "viewable";
	private static final String TRACK_CLICK = "click";


	/**
	 * Default values handed to ViewableCheck.Builder.exposeArea and exposeTime. onSuccess replaces
	 * both when the response carries viewable options, before bind starts any check.
	 */
	private int viewableArea = 50;
	private int viewableTime = 1000;

	/**
	 * Both drawables are resolved lazily by their getters, and each falls back to adfit_error_bg
	 * when no custom drawable was set.
	 */
	private Drawable failedDrawable;
	private Drawable loadingDrawable;

	/**
	 * The view that startViewableCheck measures. While it is null, startViewableCheck returns
	 * before building a check.
	 */
	protected ViewGroup containerView;
	private ImageView adInfoIconView;
	private ImageView profileIconView;
	private TextView profileNameView;
	private TextView titleView;
	private TextView bodyView;
	private Button callToAction;

	private MediaAdView mediaAdView;

	/**
	 * Set by onSuccess before isValidAd runs, so it can hold an ad that failed validation;
	 * failAction relies on that to decide whether to add the retry layout. sendTrackType removes
	 * one-shot trackers from its events list.
	 */
	NativeAd nativeAd;

	/**
	 * The running check is replaced and cleared only inside synchronized(syncObject). isViewable
	 * becomes true after the first viewable success and is not reset in this class, so later
	 * startViewableCheck calls return at once.
	 */
	ViewableCheck viewableCheck;
	boolean isViewable = false;
	Object syncObject = new Object();

	/**
	 * Stores the listener only when the host app's package name is in the allow list, or in any
	 * debug build. In other cases the field keeps its previous value. A stored listener receives
	 * ad-info and landing URLs in place of the in-app browser.
	 */
	public void setOnPrivateAdEventListener(OnPrivateAdEventListener listener) {

		String packageName = mContext.getApplicationInfo().packageName;
		String[] allowedApp = new String[] {
				"com.kakao.talk"
		};

		for (String s : allowedApp) {
			if (s.equals(packageName)) {
				onPrivateAdEventListener = listener;
				break;
			}
		}

		if (BuildConfig.DEBUG) {
			onPrivateAdEventListener = listener;
		}
	}

	/**
	 * Checked on every ad-info or content click; when it is non-null the URL goes to it and no
	 * browser activity starts.
	 */
	OnPrivateAdEventListener onPrivateAdEventListener;

	public BaseAdManager(Context context) {
		super(context);
	}

	/**
	 * Keeps the container but, unlike setContainerView, does not search it for ad views; these
	 * must still be attached, e.g. through inflateDefaultLayout or attachAdContainer.
	 */
	public BaseAdManager(ViewGroup container) {
		super(container.getContext());
		containerView = container;
	}

	public void setContainerView(ViewGroup container){
		containerView = container;
		// Each child view found in the container by its adfit id replaces the matching stored
		// reference.
		attachAdContainer(containerView);
	}

	public void setMediaAdView(MediaAdView view) {
		// A null view is ignored, so an earlier MediaAdView stays registered.
		if (view == null) {
			return;
		}

		// A view that is not idle is reset before this manager registers, so a previous player run
		// cannot carry over.
		if (view.getPlayerState() != STATE_IDLE) {
			view.resetMedia();
			view.unregisterMediaObserver(this);
		}

		mediaAdView = view;
		mediaAdView.registerMediaObserver(this);

	}

	public void setAdInfoIconView(ImageView adInfoIconView) {
		this.adInfoIconView = adInfoIconView;
	}

	public void setProfileIconView(ImageView profileIconView) {
		this.profileIconView = profileIconView;
	}

	public void setProfileNameView(TextView profileNameView) {
		this.profileNameView = profileNameView;
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

	public void setBodyView(TextView bodyView) {
		this.bodyView = bodyView;
	}

	public void setCallToAction(Button callToAction) {
		this.callToAction = callToAction;
	}

	public void setOnCenterButtonClickListener(OnCenterButtonClickListener clicked) {

		// Without a MediaAdView the listener is dropped after logging; it is not kept for a view
		// set later.
		if (mediaAdView == null) {
			AdCommon.error("setMediaAdView required");
			return;
		}

		mediaAdView.setOnCenterButtonClickListener(clicked);

	}

	/**
	 * 영상의 재생 상태를 반환합니다.
	 * @return true: 재생 중인 경우, false: 그 외의 경우 또는 MediaAdView가 없는 경우
	 */
	public boolean isPlaying() {
		if (mediaAdView != null) {
			return mediaAdView.isPlaying();
		}
		return false;

	}

	/**
	 * 영상의 재생 상태를 반환합니다.
	 */
	public int getPlayerState() {

		if (mediaAdView == null) {
			// -1 is returned after logging when no MediaAdView has been set.
			AdCommon.error("setMediaAdView required");
			return -1;
		}

		return mediaAdView.getPlayerState();
	}

	/**
	 * Audio Focus 정책을 설정합니다.
	 */
	public void enableAudioFocusPolicy(boolean enable) {

		if (mediaAdView != null) {
			mediaAdView.enableAudioFocusPolicy(enable);
		}

	}

	/**
	 * 영상을 재생합니다.
	 */
	public void playOrResume(boolean autoStart) {

		if (mediaAdView != null) {
			mediaAdView.playOrResume(autoStart);
		}

	}


	public void playOrResume() {

		if (mediaAdView != null) {
			mediaAdView.playOrResume();
		}

	}

	/**
	 * 영상의 재생을 일시 정지합니다.
	 */
	public void pause() {
		if (mediaAdView != null) {
			mediaAdView.pause();
		}
	}

	/**
	 * 재생 중인 영상의 리소스를 해제합니다.
	 */
	public void release() {
		// Unregistering before release keeps this manager from receiving player callbacks while
		// the player shuts down. Unlike unbind, the view references are kept, so bind can run
		// again.
		if (mediaAdView != null) {
			mediaAdView.unregisterMediaObserver(this);
			mediaAdView.release();
		}
		stopViewableCheck();
	}

	/**
	 * 동영상 광고 소리를 음소거합니다.
	 */
	public void mute() {

		if (mediaAdView != null) {
			mediaAdView.mute();
		}

	}

	/**
	 * 광고 소리의 음소거 여부를 반환합니다.
	 * @return true: 음소거 상태, false: 음소거 해제 상태
	 */
	public boolean isMute() {

		if (mediaAdView != null) {
			return mediaAdView.isMute();
		}

		AdCommon.error("MediaAdView is not set, isMute() returns false");
		return false;
	}

	/**
	 * 동영상 광고 소리 음소거를 해제합니다.
     */
	public void unmute() {

		if (mediaAdView != null) {
			mediaAdView.unmute();
		}

	}

	/**
	 * Removing the leftover error layout first lets a retry tap, which calls bind, start from a
	 * clean media view. Nothing is bound while no ad has been loaded.
	 */
	public void bind() {
		if (BuildConfig.DEBUG) {
			AdCommon.info("BaseAdManager bind()");
		}

		// 이전에 만들어진 Error Layout 제거
		removeErrorLayout(mediaAdView);

		if (nativeAd != null) {
			bindView(nativeAd);
			bindController(nativeAd);
		}

	}


	/**
	 * Clears each view's click listener and drops every reference, so after this call views must
	 * be attached again before bind shows anything. Nulling containerView also makes a later
	 * startViewableCheck return before building a check.
	 */
	public void unbind() {
		if (BuildConfig.DEBUG) {
			AdCommon.info("BaseAdManager unbind()");
		}

		if (containerView != null) {
			containerView = null;
		}

		if (adInfoIconView != null) {
			adInfoIconView.setOnClickListener(null);
			adInfoIconView = null;
		}

		if (profileIconView != null) {
			profileIconView.setOnClickListener(null);
			profileIconView = null;
		}

		if (profileNameView != null) {
			profileNameView.setOnClickListener(null);
			profileNameView = null;
		}

		if (titleView != null) {
			titleView.setOnClickListener(null);
			titleView = null;
		}


		if (mediaAdView != null) {
			removeErrorLayout(mediaAdView);

			mediaAdView.setOnCenterButtonClickListener(null);
			mediaAdView.unregisterMediaObserver(this);
			mediaAdView.release();
			// The main image is cleared so a recycled MediaAdView does not keep showing this ad's
			// bitmap.
			mediaAdView.getMainImageView().setImageDrawable(null);

			mediaAdView.setOnClickListener(null);
			mediaAdView = null;
		}

		if (bodyView != null) {
			bodyView.setOnClickListener(null);
			bodyView = null;
		}

		if (callToAction != null) {
			callToAction.setOnClickListener(null);
			callToAction = null;
		}

		stopViewableCheck();
	}

	/**
	 * Inflates the default ad layout without attaching it to a parent, adds it to containerView,
	 * then picks up its views. With no container set, nothing is inflated.
	 */
	public void inflateDefaultLayout() {
		if (containerView == null) {
			AdCommon.info("ContainverView is null return;");
			return;
		}
		View v = LayoutInflater.from(mContext).inflate(R.layout.adfit_default_native_ad_layout, null, false);
		containerView.addView(v);

		attachAdContainer(v);
	}

	/**
	 * Ids missing from the given layout leave the earlier reference for that slot unchanged, so
	 * views from several layouts can be combined.
	 */
	public void attachAdContainer(View v) {

		if (v == null) {
			return;
		}

		// Find Views
		ImageView profileIconView = (ImageView) v.findViewById(R.id.adfit_profile_icon);
		if (profileIconView != null) {
			setProfileIconView(profileIconView);
		}

		TextView profileNameView = (TextView) v.findViewById(R.id.adfit_profile_name);
		if (profileNameView != null) {
			setProfileNameView(profileNameView);
		}

		ImageView adInfoIconView = (ImageView) v.findViewById(R.id.adfit_ad_info_icon);
		if (adInfoIconView != null) {
			setAdInfoIconView(adInfoIconView);
		}

		TextView titleView = (TextView) v.findViewById(R.id.adfit_title);
		if (titleView != null) {
			setTitleView(titleView);
		}

		MediaAdView mediaAdView = (MediaAdView) v.findViewById(R.id.adfit_media);
		if (mediaAdView != null) {
			setMediaAdView(mediaAdView);
		}

		TextView bodyView = (TextView) v.findViewById(R.id.adfit_body);
		if (bodyView != null) {
			setBodyView(bodyView);
		}

		Button callToActionButton = (Button) v.findViewById(R.id.adfit_call_to_action);
		if (callToActionButton != null) {
			setCallToAction(callToActionButton);
		}
	}


	/**
	 * Fills the media view by ad type, then loads the icons and sets the texts. Image ads report
	 * loaded or failed from here, while video ads report through onPlayerStateChanged.
	 */
	private void bindView(final NativeAd nativeAd) {

		if (nativeAd == null) {
			return;
		}

		AdHttpContext httpContext = AdHttpContext.getInstance(mContext);
		ImageLoader imageLoader = httpContext.getImageLoader();

		if(mediaAdView != null) {
			// getAdType gives TYPE_VIDEO when a VAST tag is present, even if a main image URL is
			// also set.
			int type = getAdType(nativeAd);
			mediaAdView.setMediaType(type);

			// 이미지 광고
			if(mediaAdView.getMediaType() == MediaAdView.TYPE_IMAGE) {

				// Hide media first
				mediaAdView.hideAllPanel();
				// Player panels and the video surface are hidden so that only the image is shown
				// for an image ad.
				mediaAdView.hideVideo();

				if(nativeAd.mainImage != null && StringUtils.isNotBlank(nativeAd.mainImage.url)) {

					ImageView imageView = mediaAdView.getMainImageView();

					// The loading drawable stays in place until Volley delivers the bitmap or an
					// error.
					imageView.setImageDrawable(getLoadingImageDrawable());

					ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

							// Volley's ImageLoader calls onResponse first with isImmediate true
							// and a null bitmap when the image is not cached, so a null bitmap
							// counts as failure only on a later, non-immediate call. The
							// mediaAdView check covers an unbind that runs before the response
							// arrives.
							if(response.getBitmap() != null && mediaAdView != null) {
								Bitmap b = response.getBitmap();

								ImageView imageView = mediaAdView.getMainImageView();
								imageView.setImageBitmap(b);

								int width = b.getWidth();
								int height = b.getHeight();

								// The bitmap's pixel size is passed on; failAction passes 16 and 9
								// instead.
								mediaAdView.setMediaSize(width, height);

								// onLoaded Callback
								if (adListener != null) {
									adListener.onAdLoaded();
								}
								DebugUtil.broadcastMsg(mContext, "onAdLoaded");
								// Sent with once=true, so the "rendered" trackers are removed
								// after firing; a second bind that loads the image again sends no
								// further "rendered" requests.
								sendTrackType(TRACK_RENDERED);
								startViewableCheck(nativeAd);

							} else {

								if(!isImmediate) {
									if (adListener != null) {
										adListener.onAdFailed(AdError.FAIL_TO_DRAW.getErrorCode());
									}
									DebugUtil.broadcastMsg(mContext, "onAdFailed : fail to draw");
									failActionImage();
								}
							}
						}

						// A network or decode error from Volley is reported the same way as a null
						// bitmap on a later call.
						@Override
						public void onErrorResponse(VolleyError error) {
							if (adListener != null) {
								adListener.onAdFailed(AdError.FAIL_TO_DRAW.getErrorCode());
							}
							DebugUtil.broadcastMsg(mContext, "onAdFailed : fail to draw");
							failActionImage();
						}
					};

					imageLoader.get(nativeAd.mainImage.url, imageListener);
				}
			} else {

				if(StringUtils.isNotBlank(nativeAd.vastTag)) {
					// Any previous media is reset before loading the new VAST string.
					// prepareAsync() runs only when the player reports initialized after loading.
					if(mediaAdView.getPlayerState() != STATE_IDLE) {
						mediaAdView.resetMedia();
					}

					mediaAdView.showVideo();
					mediaAdView.loadVastString(nativeAd.vastTag);

					if(mediaAdView.getPlayerState() == STATE_INITIALIZED) {
						mediaAdView.prepareAsync();
					}
				}

				if(nativeAd.videoImage != null && StringUtils.isNotBlank(nativeAd.videoImage.url)) {

					ImageView imageView = mediaAdView.getMainImageView();
					// The error background shows until the video thumbnail arrives, and stays if
					// it does not.
					imageView.setImageResource(R.drawable.adfit_error_bg);

					ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

							if(response.getBitmap() != null && mediaAdView != null) {
								Bitmap b = response.getBitmap();
								ImageView imageView = mediaAdView.getMainImageView();
								// The thumbnail is not drawn over the view while the player is in
								// STATE_ERROR, the state that makes onPlayerStateChanged run
								// failAction().
								if(getPlayerState() != STATE_ERROR) {
									imageView.setImageBitmap(b);
								}

							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							// A thumbnail failure only swaps in the failed drawable;
							// adListener.onAdFailed is not called on this path.
							failActionImage();
						}
					};
					imageLoader.get(nativeAd.videoImage.url, imageListener);

				}
			}
		}

		// With a URL, the icon loads through Volley's default listener, which shows adfit_ad_info
		// while loading; error resource 0 leaves the image unchanged on failure. Without a URL the
		// bundled icon is used.
		if (adInfoIconView != null && nativeAd.adInfoIcon != null) {

			if (StringUtils.isNotBlank(nativeAd.adInfoIcon.url)) {
				imageLoader.get(nativeAd.adInfoIcon.url, ImageLoader.getImageListener(adInfoIconView, R.drawable.adfit_ad_info, 0));
			} else {
				adInfoIconView.setImageResource(R.drawable.adfit_ad_info);
			}

		}

		// Same pattern as the ad-info icon, with adfit_inapp_error_icon_reload as the placeholder
		// and fallback.
		if(profileIconView != null && nativeAd.profileIcon != null) {

			if (StringUtils.isNotBlank(nativeAd.profileIcon.url)) {
				imageLoader.get(nativeAd.profileIcon.url, ImageLoader.getImageListener(profileIconView, R.drawable.adfit_inapp_error_icon_reload, 0));
			} else {
				profileIconView.setImageResource(R.drawable.adfit_inapp_error_icon_reload);
			}
		}

		if(profileNameView != null) {
			profileNameView.setText(nativeAd.profileName);
		}

		if(titleView != null) {
			titleView.setText(nativeAd.title);
		}

		if(bodyView != null) {
			bodyView.setText(nativeAd.body);
		}

		if (callToAction != null) {
			callToAction.setText(nativeAd.callToAction);
		}
	}

	/**
	 * Attaches click listeners: the ad-info icon opens adInfoUrl, and every content view shares
	 * one listener that opens the landing URL. Call this after views are attached, since a view
	 * set later gets no listener.
	 */
	private void bindController(final NativeAd nativeAd) {

		if (nativeAd == null) {
			return;
		}

		//광고정보 아이콘 클릭
		if(adInfoIconView != null) {
			adInfoIconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AdCommon.debug(LOGTAG, "Ad Info Clicked: open in app browser.");

					// A blank adInfoUrl makes the click do nothing.
					if (StringUtils.isBlank(nativeAd.adInfoUrl)) {
						return;
					}

					// The private listener gets the ad-info URL unchanged and no browser activity
					// is started.
					if (onPrivateAdEventListener != null) {
						onPrivateAdEventListener.onPrivateAdEvent(nativeAd.adInfoUrl);
						return;
					}

					// InApp Browser
					Intent intentIn = IABActivity.createIntent(mContext, nativeAd.adInfoUrl );
					mContext.startActivity(intentIn);
				}
			});
		}

		// One listener instance is shared by all content views, so clicks on profile, title, body,
		// media or button all behave alike.
		View.OnClickListener adNativeViewOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AdCommon.debug(LOGTAG, "Ad Clicked: open in app browser.");

				// A blank landing URL ignores the click, and no click tracker is sent. Otherwise
				// query b is F when the clicked view is shown and B otherwise, and r is R on a
				// rooted device and N otherwise; e.g. a landing URL with query a=1 becomes
				// a=1&b=F&r=N for a shown view on an unrooted device.
				if(StringUtils.isBlank(nativeAd.landingUrl)) {
					return;
				}

				// Append Param
				String newUrl = Uri.parse(nativeAd.landingUrl)
						.buildUpon()
						.appendQueryParameter("b", v.isShown() ? "F" : "B")
						.appendQueryParameter("r", RootingCheckFactory.checkItOut().getRooted() ? "R" : "N")
						.build()
						.toString();

				DebugUtil.broadcastMsg(mContext, "onAdClicked");

				// When the private listener takes the URL, adListener.onAdClicked is not called.
				if(onPrivateAdEventListener != null) {
					onPrivateAdEventListener.onPrivateAdEvent(newUrl);
				}
				else {

					Intent intentIn = IABActivity.createIntent(mContext, newUrl);
					mContext.startActivity(intentIn);

					// onClick Callback
					AdCommon.debug(LOGTAG, "Ad Clicked: send async request. ");
					if (adListener != null) {
						adListener.onAdClicked();
					}
				}

				// once=false keeps click trackers in the events list, so they fire again on every
				// click.
				sendTrackType(TRACK_CLICK, false);

			}
		};

		//1:1 이미지 클릭했을 때,
		if(profileIconView != null) {
			profileIconView.setOnClickListener(adNativeViewOnClickListener);
		}

		//회사명 클릭
		if(profileNameView != null) {
			profileNameView.setOnClickListener(adNativeViewOnClickListener);
		}


		//텍스트 클릭했을 때,
		if(titleView != null) {
			titleView.setOnClickListener(adNativeViewOnClickListener);
		}

		//메인 클릭했을 때, (이미지 광고인 경우)
		if(mediaAdView != null && getAdType() == MediaAdView.TYPE_IMAGE) {
			mediaAdView.setOnClickListener(adNativeViewOnClickListener);
		}

		//설명 클릭했을 때,
		if(bodyView != null) {
			bodyView.setOnClickListener(adNativeViewOnClickListener);
		}

		//콜투액션 버튼 클릭했을 때,
		if(callToAction != null) {
			callToAction.setOnClickListener(adNativeViewOnClickListener);
		}
	}

	/**
	 * In release builds a second loadAd on the same instance does nothing; debug builds may
	 * request again.
	 */
	boolean isRequested = false;

	@Override
	public void loadAd() {

		String url = "https://display.ad.daum.net/sdk/native";

		if (isRequested && !BuildConfig.DEBUG) {
			return;
		}

		isRequested = true;

		// Debug builds can replace the endpoint and the custom id through values stored with
		// setTag; in release builds getTag returns null, so these values are never read there.
		if (BuildConfig.DEBUG) {

			String adUrl = (String) getTag(R.id.adfit_dev_arg1);

			if (StringUtils.isNotBlank(adUrl)) {
				url = adUrl;
			}

			String appId = (String) getTag(R.id.adfit_dev_arg2);
			if (StringUtils.isNotBlank(appId)) {
				setCustomId(appId);
			}
		}

		requestAd(url);
	}



	@Override
	protected void onSuccess(String response) {

		try {
			JSONObject jsonRootObject = new JSONObject(response);
			AdResponseEx adNative = new AdResponseEx(NativeAd.class);

			adNative.importFromJson(jsonRootObject);

			// 로드 한 광고가 정상적이지 않은 경우
			if("OK".compareToIgnoreCase(adNative.status) != 0) {

				// The status comparison ignores case: "ok" passes, "no_ad" maps to NO_AD, and any
				// other value maps to INVALID_AD.
				if (adListener != null) {
					// NO_AD
					if("NO_AD".compareToIgnoreCase(adNative.status) == 0) {
						adListener.onAdFailed(AdError.NO_AD.getErrorCode());
						DebugUtil.broadcastMsg(mContext, "onAdFailed : no ad");
					}
					else {
						adListener.onAdFailed(AdError.INVALID_AD.getErrorCode());
						DebugUtil.broadcastMsg(mContext, "onAdFailed : invalid ad");
					}
				}
				failAction();
				return;
			}

			if(adNative.ads == null) {
				if (adListener != null) {
					adListener.onAdFailed(AdError.INVALID_AD.getErrorCode());
				}
				DebugUtil.broadcastMsg(mContext, "onAdFailed : invalid ad");
				failAction();
				return;
			}

			// Only the first ad in the list is used.
			NativeAd adAtIndex = (NativeAd) adNative.ads.get(0);
			nativeAd = adAtIndex;

			if (!isValidAd(nativeAd)) {
				if (adListener != null) {
					adListener.onAdFailed(AdError.INVALID_AD.getErrorCode());
				}
				DebugUtil.broadcastMsg(mContext, "onAdFailed : invalid ad");
				failAction();
				return;
			}


			// onReceived Callback
			if (adListener != null) {
				// Listeners that are not a NativeAdListener get no received callback.
				if(adListener instanceof NativeAdListener) {
					((NativeAdListener)adListener).onAdReceived();
				}
			}
			DebugUtil.broadcastMsg(mContext, "onAdReceived : OK");

			// "downloaded" is sent before the view check, so it fires even when the ad cannot be
			// bound.
			sendTrackType(TRACK_DOWNLOADED);

			// Without a MediaAdView the ad stays unbound and no failure callback is made.
			if (!isViewValid()) {
				AdCommon.error("View is not valid");
				return;
			}

			if(adNative.options != null && adNative.options.viewable != null) {
				viewableArea = adNative.options.viewable.area;
				viewableTime = adNative.options.viewable.time;
			}

			bind();

		}
		catch (Exception e) {
			if (BuildConfig.DEBUG) {
				e.printStackTrace();
				AdCommon.warn(response);
			}
			// A body that is not an ad's JSON, or an empty ad list, fails as an invalid ad.
			if (adListener != null) {
				adListener.onAdFailed(AdError.INVALID_AD.getErrorCode());
			}
			DebugUtil.broadcastMsg(mContext, "onAdFailed : invalid ad");
			failAction();
		}

	}


	@Override
	protected void onError(Exception e) {
		if (adListener != null) {
			adListener.onAdFailed(AdError.HTTP_FAILED.getErrorCode());
		}
		DebugUtil.broadcastMsg(mContext, "onAdFailed : http failed");
		failAction();
	}


	// Viewable Check
	private void startViewableCheck(final NativeAd adNative) {

		// Nothing starts for a missing ad or after the ad has already been reported viewable.
		if(adNative == null || isViewable) {
			return;
		}

		// Only "viewable" trackers are collected; with none present no check is started.
		final ArrayList<String> urls = new ArrayList<String>();
		if(adNative.events != null) {

			for(EventTracker e : adNative.events) {
				if(e.type.equals(TRACK_VIEWABLE)) {
					urls.add(e.url);
				}
			}
		}

		if(urls.size() > 0) {

			ViewableCheck.ViewableCallback cb = new ViewableCheck.ViewableCallback() {
				@Override
				public void onViewableSuccess(ArrayList<String> vimpUrls) {
					// The flag blocks later checks, once=true removes the viewable trackers after
					// sending, and the finished check is stopped.
					isViewable = true;
					sendTrackType(TRACK_VIEWABLE, true);
					stopViewableCheck();
				}

				@Override
				public void onViewableError() {
					// The text viewable is appended directly to each error_client tracker URL,
					// with no separator added.
					for(EventTracker e : adNative.events) {
						if(e.type.equals("error_client")) {
							sendAsyncUrl(e.url + "viewable");
						}
					}

					stopViewableCheck();
				}
			};

			// Checked after building the callback; a null container means no check and no error
			// tracking.
			if(containerView == null) {
				return;
			}

			if (ViewableCheck.isValidTarget(containerView)) {

				ViewableCheck.Builder builder = new ViewableCheck.Builder(containerView, cb);

				for(String s : urls) {
					builder.vimpUrl(s);
				}

				builder.exposeArea(viewableArea);
				builder.exposeTime(viewableTime);

				// Guarded by syncObject because stopViewableCheck() can run from the viewable
				// callbacks while a check is being replaced. A check still running is stopped first.
				synchronized(syncObject) {
					// Any earlier check is stopped before the new one is built, so only one check
					// runs at a time.
					stopViewableCheck();
					viewableCheck = builder.build();
					viewableCheck.start();

					if (BuildConfig.DEBUG) {
						AdCommon.info("startViewableCheck ");
					}
				}
			}
		}
	}

	private void stopViewableCheck() {

		// With no check running this only clears the field.
		synchronized(syncObject) {
			if (viewableCheck != null) {
				viewableCheck.stop();

				if (BuildConfig.DEBUG) {
					AdCommon.info("stopViewableCheck ");
				}
			}

			viewableCheck = null;
		}

	}


	private boolean isViewValid() {

		// A MediaAdView is required before binding; the other views are optional.
		if(mediaAdView == null) {
			AdCommon.error("You should have MediaAdView");
			return false;
		}

		return true;
	}

	private static boolean isValidAd(NativeAd ad) {

		// An ad is valid only with a non-blank main image URL or VAST tag. For example, an ad with
		// title and body but neither media field returns false.
		if (ad == null) {
			return false;
		}

		boolean isValid = false;

		if (ad.mainImage != null && StringUtils.isNotBlank(ad.mainImage.url)) {
			isValid = true;
		}

		if (StringUtils.isNotBlank(ad.vastTag)) {
			isValid = true;
		}

		if ( StringUtils.isBlank(ad.profileName) &&
				StringUtils.isBlank(ad.title) &&
				StringUtils.isBlank(ad.body) &&
				StringUtils.isBlank(ad.callToAction) &&
				ad.profileIcon == null &&
				!isValid) {
			return false;
		}

		return isValid;
	}

	public int getAdType() {
		// Reflects the last loaded ad, TYPE_NONE before any load.
		return getAdType(nativeAd);
	}

	// TYPE_NONE: 알 수 없음, TYPE_IMAGE: 이미지, TYPE_VIDEO: VAST 동영상
	private static int getAdType(NativeAd ad) {

		int type = MediaAdView.TYPE_NONE;

		if (ad == null) {
			return type;
		}

		if (ad.mainImage != null && StringUtils.isNotBlank(ad.mainImage.url)) {
			type = MediaAdView.TYPE_IMAGE;
		}

		if (StringUtils.isNotBlank(ad.vastTag)) {
			// VAST wins over an image: an ad with both a main image URL and a VAST tag is a video.
			type = MediaAdView.TYPE_VIDEO;
		}

		return type;
	}

	/**
	 * The resource is turned into a drawable at once, so a later theme or configuration change
	 * does not affect it.
	 */
	protected void setLoadingImageResource(int resId) {
		loadingDrawable = getContext().getResources().getDrawable(resId);
	}
	protected void setLoadingImageDrawable(Drawable drawable) {
		loadingDrawable = drawable;
	}

	private Drawable getLoadingImageDrawable() {
		// Defaults lazily to adfit_error_bg, the same resource as the failed image.
		if(loadingDrawable == null) {
			loadingDrawable = getContext().getResources().getDrawable(R.drawable.adfit_error_bg);
		}
		return loadingDrawable;
	}

	public void setFailedImageResource(int resId) {
		failedDrawable = getContext().getResources().getDrawable(resId);
	}
	public void setFailedImageDrawable(Drawable drawable) {
		failedDrawable = drawable;
	}
	private Drawable getFailedImageDrawable() {
		if(failedDrawable == null) {
			failedDrawable = getContext().getResources().getDrawable(R.drawable.adfit_error_bg);
		}
		return failedDrawable;
	}

	private void failActionImage() {
		// The failed drawable is made visible even if the video path had hidden the image view.
		if(mediaAdView != null) {
			ImageView imageView = mediaAdView.getMainImageView();
			imageView.setImageDrawable(getFailedImageDrawable());
			imageView.setVisibility(View.VISIBLE);
		}
	}

	// On Load Fail or Play Fail
	private void failAction() {

		// Shows the failed image, resets the media size to 16 by 9 and hides the player panels.
		// The retry layout is added only for a video ad that passed isValidAd.
		failActionImage();

		if(mediaAdView != null) {
			mediaAdView.setMediaSize(16, 9);
			mediaAdView.hideAllPanel();

			if(mediaAdView.getMediaType() == MediaAdView.TYPE_VIDEO && isValidAd(nativeAd)) {
				addErrorLayout(mediaAdView);
			}

		}

		if (BuildConfig.DEBUG) {
			// Debug builds print a stack trace so each failure can be traced to its caller.
			Exception e = new Exception("FailAction Test");
			e.printStackTrace();
		}
	}


	/**
	 * The inflated layout is added on top of the media view; tapping it calls bind, which removes
	 * it again through removeErrorLayout before rebinding.
	 */
	private void addErrorLayout(MediaAdView mediaAdView) {
		if (mediaAdView == null) {
			return;
		}

		View v = LayoutInflater.from(mContext).inflate(R.layout.adfit_error_text, null);
		mediaAdView.addView(v);

		v.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bind();
					}
				}
		);

	}

	private void removeErrorLayout(MediaAdView mediaAdView) {
		if (mediaAdView == null) {
			return;
		}

		// findViewById returns only the first match, so a single call removes one error layout.
		View error = mediaAdView.findViewById(R.id.adfit_video_error_layout);
		if(error != null) {
			error.setVisibility(View.GONE);
			mediaAdView.removeView(error);
			AdCommon.error("removeErrorLayout : Remove Error Layout");
		}

	}


	@Override
	public void onPlayerStateChanged(int state) {
		if (BuildConfig.DEBUG) {
			AdCommon.debug("BaseAdManager", "onPlayerStateChanged : " + state);
		}

		// STATE_PREPARED repeats what the image path does once its bitmap is shown: report loaded, send
		// "rendered" once and start the viewable check.
		switch(state) {
			// A video reports loaded and sends "rendered" here rather than in bindView.
			case STATE_PREPARED:
				if (adListener != null) {
					adListener.onAdLoaded();
				}
				DebugUtil.broadcastMsg(mContext, "onAdLoaded");

				sendTrackType(TRACK_RENDERED);
				startViewableCheck(nativeAd);
				break;

			case STATE_ERROR:
				// A player error shows the failure image and, for a valid video ad, the retry
				// layout.
				failAction();
				break;

			default:
				break;
		}

		// Every state, including prepared and error, is also forwarded to a NativeAdListener.
		if (adListener != null) {
			if(adListener instanceof NativeAdListener) {
				((NativeAdListener) adListener).onAdStateChanged(state);
			}
		}

	}


	@Override
	public void onMuteChanged(boolean mute) {
		// Only a NativeAdListener receives mute changes.
		if (adListener != null) {
			if(adListener instanceof NativeAdListener) {
				((NativeAdListener) adListener).onMuteChanged(mute);
			}
		}
	}

	@Override
	public void onProgressChanged(int duration, int progress) {
		// ignore Callback
	}

	/**
	 * By default each tracker type is sent only once.
	 */
	private void sendTrackType(String type) {
		sendTrackType(type, true);
	}

	/**
	 * Sends every tracker URL whose type matches. With once true the sent trackers are removed
	 * afterward; e.g. two "rendered" trackers fire once each, and a second call sends nothing.
	 */
	private void sendTrackType(String type, boolean once) {

		if(StringUtils.isBlank(type)) {
			return;
		}

		if (BuildConfig.DEBUG) {
			DebugUtil.broadcastMsg(mContext, "sendTrackType : " + type);
			AdCommon.error("sendTrackType : " + type + ", " + once);
		}

		ArrayList<EventTracker> list = new ArrayList<EventTracker>();

		if(nativeAd != null && nativeAd.events != null) {
			for(EventTracker tracker : nativeAd.events) {
				if(type.equals(tracker.type)) {
					sendAsyncUrl(tracker.url);

					if(once) {
						list.add(tracker);
					}
				}
			}

			if(once && list.size() > 0) {
				// Removal happens after the loop because removing while iterating the same list
				// would throw ConcurrentModificationException.
				nativeAd.events.removeAll(list);
			}
		}
	}

	/**
	 * Fire-and-forget: the outcome is not observed here.
	 */
	private void sendAsyncUrl(String url) {
		AdHttpContext.getInstance(mContext).sendAsync(url);
	}

	// Developer Tool
	private SparseArray<Object> mKeyedTags;

	// set Test Tag
	public void setTag(int key, Object tag) {
		// Release builds discard the tag, so getTag returns null for it.
		if (BuildConfig.DEBUG) {
			if (mKeyedTags == null) {
				mKeyedTags = new SparseArray<Object>();
			}
			mKeyedTags.put(key, tag);
		}
	}

	public Object getTag(int key) {
		if (BuildConfig.DEBUG) {
			return mKeyedTags != null ? mKeyedTags.get(key) : null;
		}
		else {
			return null;
		}
	}

}
