/*
 * Fetches one native ad as JSON, checks it, and draws its fields into views that the caller sets
 * or that a default layout supplies, showing either an image or a VAST video in a MediaAdView.
 * loadAd starts the request, and the result comes back through onSuccess or onError. onSuccess
 * checks the ad, sends its "downloaded" trackers and calls bind(). bind() calls bindView for
 * content, image loading and video setup, then bindController for click handling. The ad counts as
 * rendered either in the main image's load callback or when the player reports STATE_PREPARED;
 * both send "rendered" trackers and start a viewability check on containerView. The fields
 * nativeAd, the view references and viewableCheck are shared across these paths, and views must be
 * set before bind() can draw anything.
 */
package com.kakao.adfit.ads.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

/**
 * mContext, adListener, requestAd and setCustomId come from AbsAd; the manager registers itself as
 * the MediaObserver of its media view to receive player state changes.
 */
public class BaseAdManager extends AbsAd implements MediaObserver {

    private static final String LOGTAG = BaseAdManager.class.getSimpleName();

    private static final String TAG_MEDIA_AD = "mediaAd";

    /* TAG VALUE */
    private static final String TAG_AD_INFO_ICON = "adInfoIcon";
    private static final String TAG_PROFILE_ICON = "profileIcon";
    private static final String TAG_PROFILE_NAME = "profileName";
    private static final String TAG_TITLE = "title";
    private static final String TAG_BODY = "body";
    private static final String TAG_CALL_TO_ACTION = "callToAction";

    /**
     * Compared against EventTracker.type in nativeAd.events to pick which tracking URLs to fire;
     * "viewable" is also appended to error_client URLs.
     */
    private static final String TRACK_DOWNLOADED = "downloaded";
    private static final String TRACK_RENDERED = "rendered";
    private static final String TRACK_VIEWABLE = "viewable";
    private static final String TRACK_CLICK = "click";

    /**
     * Non-null only when the running app's package matches the allowed name; when set, ad-info and
     * landing clicks pass the URL here instead of opening the in-app browser.
     */
    OnPrivateAdEventListener onPrivateAdEventListener;

    public void setOnPrivateAdEventListener(
            OnPrivateAdEventListener onPrivateAdEventListener) {
        // Reads the package name through mContext, so the constructor must already have run; on a
        // mismatch the call does nothing and any earlier listener stays.
        String packageName = mContext.getApplicationInfo().packageName;
        String[] allowedApp = {"com.kakao.talk"};
        for (String app : allowedApp) {
            if (app.equals(packageName)) {
                this.onPrivateAdEventListener = onPrivateAdEventListener;
                break;
            }
        }
    }

    public BaseAdManager(Context context) {
        super(context);
        // Sets the custom id through the inherited setCustomId.
        setCustomId("com.kakao.talk");
    }

    /**
     * @param containerView 여기는 광고관련 모든 엘리멘트를 아우르는 뷰에 대한 레퍼런스를 입력 받습니다. 이틀 동일하게 가리키면서 영역이 변화가 없으면
     *                      문제는 없습니다. 다만 ViewPager - PagerAdapter 와 같은 재활용되는 형식을 사용할 때는 해당 포지션에 뷰가 변경되니 그에
     *                      맞추어 containerView 의 레퍼런스도 변경 해주셔야 합니다.
     */
    public BaseAdManager(ViewGroup containerView) {
        // Unlike setContainerView, this stores the container without scanning it for child views,
        // so those must be set or attached separately.
        super(containerView.getContext());
        this.containerView = containerView;
    }

    public void setContainerView(ViewGroup containerView) {
        this.containerView = containerView;
        // Looks up the known child ids inside the new container and replaces any view references
        // it finds.
        attachAdContainer(containerView);
    }

    public void setMediaAdView(MediaAdView mediaAdView) {
        if (mediaAdView == null) {
            return;
        }
        // A view that is not idle, such as a recycled one, is reset and unregistered so it starts
        // clean before this manager registers on it.
        if (mediaAdView.getPlayerState() != STATE_IDLE) {
            mediaAdView.resetMedia();
            mediaAdView.unregisterMediaObserver(this);
        }
        this.mediaAdView = mediaAdView;
        this.mediaAdView.registerMediaObserver(this);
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

    /**
     * 한번 넣어주면 기억하므로 재활용되는 뷰의 경우는 실행할 필요 없음.
     *
     * @param clicked 센터버튼 클릭이벤트를 가로채 구현할 수 있다.
     */
    public void setOnCenterButtonClickListener(OnCenterButtonClickListener clicked) {
        // Without a media view the listener is dropped and an error is logged, so setMediaAdView
        // must come first.
        if (mediaAdView == null) {
            AdCommon.error("setMediaAdView required");
            return;
        }
        mediaAdView.setOnCenterButtonClickListener(clicked);
    }

    /**
     * @return 광고의 플레이 중 여부
     */
    public boolean isPlaying() {
        if (mediaAdView != null) {
            return mediaAdView.isPlaying();
        }
        return false;
    }

    /**
     * @return 컨트롤러 재활용 위해 사용.
     */
    public int getPlayerState() {
        if (mediaAdView == null) {
            AdCommon.error("setMediaAdView required");
            // -1 is returned as a sentinel when no media view is set.
            return -1;
        }
        return mediaAdView.getPlayerState();
    }

    public void enableAudioFocusPolicy(boolean enable) {
        if (mediaAdView != null) {
            mediaAdView.enableAudioFocusPolicy(enable);
        }
    }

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

    public void pause() {
        if (mediaAdView != null) {
            mediaAdView.pause();
        }
    }

    public void release() {
        if (mediaAdView != null) {
            // Unregisters before releasing so this manager stops getting player callbacks. Unlike
            // unbind, it keeps the view references.
            mediaAdView.unregisterMediaObserver(this);
            mediaAdView.release();
        }
        stopViewableCheck();
    }

    public void mute() {
        if (mediaAdView != null) {
            mediaAdView.mute();
        }
    }

    public boolean isMute() {
        if (mediaAdView != null) {
            return mediaAdView.isMute();
        } else {
            AdCommon.error("MediaAdView is not set, isMute() returns false");
        }
        return false;
    }

    /**
     * 음소거를 해제 합니다.
     */
    public void unmute() {
        if (mediaAdView != null) {
            mediaAdView.unmute();
        }
    }

    /**
     * 재활용되는 뷰에 대해서 새로 쓸수 있도록 사용 할수 있다. 미디어에 입력에 대한 정보가 바뀜 (이미지로 썸네일을 재활용되는 비디오뷰에 넣었다가,
     * vast url 입력하는거 등) 을 지원
     */
    public void bind() {
        // The retry overlay is removed even when no ad is loaded, so a retry tap always clears it.
        // Content is bound before listeners, and calling this again after swapping views rebinds
        // the same nativeAd.
        removeErrorLayout(mediaAdView);
        if (nativeAd == null) {
            return;
        }
        bindView(nativeAd);
        bindController(nativeAd);
    }

    /**
     * 바인딩된 뷰와 리스너를 해제합니다. 사용 후 unbind를 사용해야 합니다.
     */
    public void unbind() {
        // Clears listeners and drops every view reference, and releases the media view. nativeAd
        // is kept, so after re-attaching views, bind() can draw the same ad again.
        if (containerView != null) {
            containerView.setOnClickListener(null);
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
        // Stops a pending viewability check whose target container was just dropped.
        stopViewableCheck();
    }

    /**
     * 미리 정의된 레이아웃을 넣습니다.
     */
    public void inflateDefaultLayout() {
        // Needs containerView; without it nothing is inflated.
        if (containerView == null) {
            AdCommon.info("ContainverView is null return;");
            return;
        }
        // Inflated without a parent, then added to the container and scanned for the default ids.
        final View v = LayoutInflater.from(mContext).inflate(
                R.layout.adfit_default_native_ad_layout, null, false);
        containerView.addView(v);
        attachAdContainer(v);
    }

    /**
     * Each id that is not found leaves the previously set view in place instead of clearing it; a
     * found media view goes through setMediaAdView, which registers this manager as its observer.
     */
    public void attachAdContainer(View v) {
        if (v == null) {
            return;
        }
        ImageView ivProfile = (ImageView) v.findViewById(R.id.adfit_profile_icon);
        if (ivProfile != null) {
            setProfileIconView(ivProfile);
        }

        TextView tvProfileName = (TextView) v.findViewById(R.id.adfit_profile_name);
        if (tvProfileName != null) {
            setProfileNameView(tvProfileName);
        }

        ImageView ivAdInfoIcon = (ImageView) v.findViewById(R.id.adfit_ad_info_icon);
        if (ivAdInfoIcon != null) {
            setAdInfoIconView(ivAdInfoIcon);
        }

        TextView tvTitle = (TextView) v.findViewById(R.id.adfit_title);
        if (tvTitle != null) {
            setTitleView(tvTitle);
        }

        MediaAdView mediaAdView = (MediaAdView) v.findViewById(R.id.adfit_media);
        if (mediaAdView != null) {
            setMediaAdView(mediaAdView);
        }

        TextView tvBody = (TextView) v.findViewById(R.id.adfit_body);
        if (tvBody != null) {
            setBodyView(tvBody);
        }

        Button cllToActionButton = v.findViewById(R.id.adfit_call_to_action);
        if (cllToActionButton != null) {
            setCallToAction(cllToActionButton);
        }
    }

    private void bindView(final NativeAd nativeAd) {
        if (nativeAd == null) {
            return;
        }
        final AdHttpContext httpContext = AdHttpContext.getInstance(mContext);
        final ImageLoader imageLoader = httpContext.getImageLoader();
        if (mediaAdView != null) {
            // getAdType gives 0, 1 or 2; the media view's own type after setMediaType decides
            // whether the image or the video branch runs.
            int type = getAdType(nativeAd);
            mediaAdView.setMediaType(type);
            if (mediaAdView.getMediaType() == MediaAdView.TYPE_IMAGE) {
                // Image ads hide the player panels and the video surface so only the main image
                // shows.
                mediaAdView.hideAllPanel();
                mediaAdView.hideVideo();
                if (nativeAd.mainImage != null && StringUtils.isNotBlank(nativeAd.mainImage.url)) {
                    ImageView imageView = mediaAdView.getMainImageView();
                    // 새로 고침을 위해 기본 이미지는 깔아 놓는다.
                    imageView.setImageResource(R.drawable.adfit_error_bg);
                    // Volley's ImageLoader may call onResponse once at once with isImmediate true,
                    // with a null bitmap if nothing is cached, and again when loading ends; only a
                    // final null counts as failure.
                    final com.android.volley.toolbox.ImageLoader.ImageListener imageListener = new com.android.volley.toolbox.ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(
                                com.android.volley.toolbox.ImageLoader.ImageContainer response,
                                boolean isImmediate) {
                            // The mediaAdView check covers an unbind that happens before the image
                            // arrives. The bitmap's width and height size the media view, then the
                            // listener hears onAdLoaded, "rendered" trackers fire once, and the
                            // viewability check starts.
                            if (response.getBitmap() != null && mediaAdView != null) {
                                Bitmap b = response.getBitmap();
                                ImageView imageView = mediaAdView.getMainImageView();
                                imageView.setImageBitmap(b);
                                final int width = b.getWidth();
                                final int height = b.getHeight();
                                mediaAdView.setMediaSize(width, height);
                                if (adListener != null) {
                                    adListener.onAdLoaded();
                                }
                                DebugUtil
                                        .broadcastMsg(mContext, "onAdLoaded");
                                sendTrackType(TRACK_RENDERED);
                                startViewableCheck(nativeAd);
                            } else if (!isImmediate) {
                                if (adListener != null) {
                                    adListener.onAdFailed(AdError.FAIL_TO_DRAW
                                            .getErrorCode());
                                }
                                DebugUtil
                                        .broadcastMsg(mContext,
                                                "onAdFailed : fail to draw");
                                // Shows the error background in place of the image.
                                failActionImage();
                            }
                        }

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
                // A video ad loads its VAST tag into the player; the thumbnail below is loaded on
                // its own and does not decide success.
                if (StringUtils.isNotBlank(nativeAd.vastTag)) {
                    // An existing player is reset before the new VAST is loaded. prepareAsync()
                    // runs only when the player reports STATE_INITIALIZED after loading.
                    if (mediaAdView.getPlayerState() != STATE_IDLE) {
                        mediaAdView.resetMedia();
                    }
                    mediaAdView.showVideo();
                    mediaAdView.loadVastString(nativeAd.vastTag);
                    if (mediaAdView.getPlayerState() == STATE_INITIALIZED) {
                        mediaAdView.prepareAsync();
                    }
                }
                // The thumbnail shows in the main image view while the video is not playing.
                if (nativeAd.videoImage != null
                        && StringUtils.isNotBlank(nativeAd.videoImage.url)) {
                    final ImageView imageView = mediaAdView.getMainImageView();
                    // 새로 고침을 위해 기본 이미지는 깔아 놓는다.
                    imageView.setImageResource(R.drawable.adfit_error_bg);
                    final com.android.volley.toolbox.ImageLoader.ImageListener imageListener = new com.android.volley.toolbox.ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(
                                com.android.volley.toolbox.ImageLoader.ImageContainer response,
                                boolean isImmediate) {
                            if (response.getBitmap() != null) {
                                if (mediaAdView == null) {
                                    return;
                                }
                                Bitmap b = response.getBitmap();
                                ImageView imageView = mediaAdView.getMainImageView();
                                // If the player has already failed, the error background set by
                                // failAction is kept rather than covered by the thumbnail.
                                if(getPlayerState() != STATE_ERROR) {
                                    imageView.setImageBitmap(b);
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A thumbnail failure only shows the error background; unlike the main
                            // image, the ad listener is not told.
                            failActionImage();
                        }
                    };
                    imageLoader.get(nativeAd.videoImage.url, imageListener);
                }
            }
        }
        // Volley's getImageListener shows the reload drawable on error and no placeholder (0)
        // while loading; a blank URL shows the reload drawable at once. A null icon object leaves
        // whatever the view showed before.
        if (adInfoIconView != null && nativeAd.adInfoIcon != null) {
            if (StringUtils.isNotBlank(nativeAd.adInfoIcon.url)) {
                final com.android.volley.toolbox.ImageLoader.ImageListener l = imageLoader
                        .getImageListener(adInfoIconView,
                                R.drawable.adfit_inapp_error_icon_reload,
                                0);
                imageLoader.get(nativeAd.adInfoIcon.url, l);
            } else {
                // 이미지 주소가 비어있을때
                adInfoIconView
                        .setImageResource(R.drawable.adfit_inapp_error_icon_reload);
            }
        }
        // Same handling as the ad-info icon, for the profile icon.
        if (profileIconView != null && nativeAd.profileIcon != null) {
            if (StringUtils.isNotBlank(nativeAd.profileIcon.url)) {
                final com.android.volley.toolbox.ImageLoader.ImageListener l = imageLoader
                        .getImageListener(profileIconView,
                                R.drawable.adfit_inapp_error_icon_reload,
                                0);
                imageLoader.get(nativeAd.profileIcon.url, l);
            } else {
                // 이미지 주소가 비어있을때
                profileIconView
                        .setImageResource(R.drawable.adfit_inapp_error_icon_reload);
            }
        }

        if (profileNameView != null) {
            profileNameView.setText(nativeAd.profileName);
        }
        if (titleView != null) {
            titleView.setText(nativeAd.title);
        }
        if (bodyView != null) {
            bodyView.setText(nativeAd.body);
        }
        if (callToAction != null) {
            callToAction.setText(nativeAd.callToAction);
        }
    }

    /**
     * The listeners capture the nativeAd passed in, so they keep pointing at that ad until bind()
     * runs again.
     */
    private void bindController(final NativeAd nativeAd) {
        if (nativeAd == null) {
            return;
        }
        if (adInfoIconView != null) {
            adInfoIconView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AdCommon.debug(LOGTAG,
                            "Ad Info Clicked: open in app browser.");
                    // With no ad-info URL the tap is ignored.
                    if (StringUtils.isBlank(nativeAd.adInfoUrl)) {
                        return;
                    }
                    Intent intentIn = null;
                    // The private listener, when set, replaces opening the in-app browser for the
                    // ad-info page.
                    if (onPrivateAdEventListener != null) {
                        onPrivateAdEventListener
                                .onPrivateAdEvent(nativeAd.adInfoUrl);
                    } else {
                        intentIn = IABActivity.getIntent(mContext,
                                nativeAd.adInfoUrl);
                        mContext.startActivity(intentIn);
                    }
                }
            });
        }
        // Shared by the container and the call-to-action button, which are the only views given
        // this listener here.
        final View.OnClickListener adNativeViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdCommon.debug(LOGTAG, "Ad Clicked: open in app browser.");
                // With no landing URL the tap does nothing and no click tracker fires.
                if (StringUtils.isBlank(nativeAd.landingUrl)) {
                    return;
                }
                Intent intentIn = null;

                // 랜딩URL 용 파라메터 b, r 추가
                String newUrl = Uri.parse(nativeAd.landingUrl).buildUpon()
                        .appendQueryParameter("b", v.isShown() ? "F" : "B")   // 그려지고 있지 않다면 Back으로 처리한다.
                        .appendQueryParameter("r", RootingCheckFactory.checkItOut().getRooted() ? "R" : "N")   // 루팅 여부
                        .build().toString();

                DebugUtil.broadcastMsg(mContext, "onAdClicked");
                // On the private-listener path adListener.onAdClicked is not called, but the click
                // trackers below still fire.
                if (onPrivateAdEventListener != null) {
                    onPrivateAdEventListener.onPrivateAdEvent(newUrl);
                } else {
                    intentIn = IABActivity.getIntent(mContext, newUrl);
                    mContext.startActivity(intentIn);
                    AdCommon.debug(LOGTAG,
                            "Ad Clicked: send async request. ");
                    if (adListener != null) {
                        adListener.onAdClicked();
                    }
                }
                // false keeps the click trackers in the list, so every tap sends them again.
                sendTrackType(TRACK_CLICK, false);
            }
        };
        if (containerView != null) {
            containerView.setOnClickListener(adNativeViewOnClickListener);
        }
        if (callToAction != null) {
            callToAction.setOnClickListener(adNativeViewOnClickListener);
        }
    }

    /**
     * Set by the first loadAd and never cleared in this class, so one manager requests at most
     * once.
     */
    boolean isRequested = false;

    @Override
    public void loadAd() {
        final String url = "https://display.ad.daum.net/sdk/native";
        if (isRequested) {
            return;
        }
        isRequested = true;
        requestAd(url);
    }

    @Override
    protected void onSuccess(String json) {
        try {
            JSONObject jsonRootObject = new JSONObject(json);
            AdResponseEx adNative = new AdResponseEx(NativeAd.class);
            adNative.importFromJson(jsonRootObject);
            // A missing status makes compareToIgnoreCase throw a NullPointerException, which the
            // catch handles as an invalid ad. Any status other than OK reports NO_AD or
            // INVALID_AD, and failAction runs even when there is no listener.
            if ("OK".compareToIgnoreCase(adNative.status) != 0) {
                if (adListener != null) {
                    if ("NO_AD".compareToIgnoreCase(adNative.status) == 0) {
                        adListener.onAdFailed(AdError.NO_AD.getErrorCode());
                        DebugUtil
                                .broadcastMsg(mContext, "onAdFailed : no ad");
                    } else {
                        adListener.onAdFailed(AdError.INVALID_AD
                                .getErrorCode());
                        DebugUtil.broadcastMsg(mContext,
                                "onAdFailed : invalid ad");
                    }
                }
                failAction();
                return;
            }
            if (adNative.ads == null) {
                if (adListener != null) {
                    adListener
                            .onAdFailed(AdError.INVALID_AD.getErrorCode());
                }
                DebugUtil.broadcastMsg(mContext, "onAdFailed : invalid ad");
                failAction();
                return;
            }
            // Only the first ad in the response is used.
            nativeAd = (NativeAd) adNative.ads.get(0);
            if (!isValidAd(nativeAd)) {
                if (adListener != null) {
                    adListener
                            .onAdFailed(AdError.INVALID_AD.getErrorCode());
                }
                DebugUtil.broadcastMsg(mContext, "onAdFailed : invalid ad");
                failAction();
                return;
            } else {
                if (adListener != null && (adListener instanceof NativeAdListener)) {
                    ((NativeAdListener) adListener).onAdReceived();
                }
                DebugUtil.broadcastMsg(mContext, "onAdReceived : OK");
                sendTrackType(TRACK_DOWNLOADED);
            }
            // The "downloaded" trackers have already fired, so an ad that arrives before a media
            // view is set still counts as downloaded. It is not drawn, and the viewable options
            // below are skipped, so a later bind() uses the default thresholds.
            if (!isViewValid()) {
                AdCommon.error("View is not valid");
                return;
            }
            // Viewability thresholds from the response override the defaults for this manager.
            if (adNative.options != null && adNative.options.viewable != null) {
                viewableArea = adNative.options.viewable.area;
                viewableTime = adNative.options.viewable.time;
            }
            bind();
        } catch (Exception e) {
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
        DebugUtil.broadcastMsg(mContext,
                "onAdFailed : http failed");
        failAction();
    }

    // 광고 보여짐 체크.
    NativeAd nativeAd;

    /**
     * Defaults passed to the ViewableCheck builder as exposeArea and exposeTime unless a response
     * carries viewable options.
     */
    private int viewableArea = 50;
    private int viewableTime = 1000;

    /**
     * Only one check runs at a time; it is replaced or stopped under syncObject.
     */
    ViewableCheck viewableCheck;

    /**
     * Set on the first viewability success; from then on startViewableCheck returns at once, and
     * unbind does not reset it, so viewability is reported once per manager.
     */
    boolean isViewable = false;

    /**
     * Lock around replacing and stopping viewableCheck, so a start and a stop cannot interleave.
     */
    Object syncObject = new Object();

    /**
     * Runs on every render but does nothing after a success, when the ad has no "viewable"
     * trackers, or when there is no container to watch.
     */
    private void startViewableCheck(final NativeAd adNative) {
        if (adNative == null || isViewable) {
            return;
        }
        final ArrayList<String> urls = new ArrayList<String>();
        if (adNative.events != null) {
            for (EventTracker e : adNative.events) {
                if (e.type.equals(TRACK_VIEWABLE)) {
                    urls.add(e.url);
                }
            }
        }
        if (urls.size() > 0) {
            ViewableCheck.ViewableCallback cb = new ViewableCheck.ViewableCallback() {
                @Override
                public void onViewableSuccess(ArrayList<String> urls) {
                    // Marks the ad viewable and sends the "viewable" trackers once, then drops
                    // them from the list.
                    isViewable = true;
                    sendTrackType(TRACK_VIEWABLE, true);
                }

                @Override
                public void onViewableError() {
                    // On failure each error_client URL is sent with "viewable" appended, so a URL
                    // ending in "e=" is sent ending in "e=viewable".
                    for (EventTracker e : adNative.events) {
                        if (e.type.equals("error_client")) {
                            sendAsyncUrl(e.url + TRACK_VIEWABLE);
                        }
                    }
                }
            };
            if (containerView == null) {
                return;
            }
            // The check is built only when ViewableCheck accepts the container as a target.
            if (ViewableCheck.isValidTarget(containerView)) {
                ViewableCheck.Builder builder = new ViewableCheck.Builder(containerView, cb);
                for (String s : urls) {
                    builder.vimpUrl(s);
                }
                builder.exposeArea(viewableArea);
                builder.exposeTime(viewableTime);
                synchronized (syncObject) {
                    // Any running check is stopped before the new one starts, so two checks never
                    // run on the same manager.
                    stopViewableCheck();
                    viewableCheck = builder.build();
                    viewableCheck.start();
                }

            }
        }
    }

    /**
     * Safe to call when no check exists; the field is always cleared so the next start builds a
     * fresh check.
     */
    private void stopViewableCheck() {
        synchronized (syncObject) {
            if (viewableCheck != null) {
                viewableCheck.stop();
            }
            viewableCheck = null;
        }
    }

    /**
     * Only the media view is required to draw; the text and icon views are optional.
     */
    private boolean isViewValid() {
        if (mediaAdView == null) {
            AdCommon.error("You should have MediaAdView");
            return false;
        }
        return true;
    }

    /**
     * An ad needs a main image URL or a VAST tag. It is then rejected if all four texts are blank
     * while both icons are present. For example, an image ad with blank texts and both icons is
     * invalid, but the same ad with no profile icon is valid.
     */
    private static boolean isValidAd(NativeAd ad) {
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
        if (StringUtils.isBlank(ad.profileName) && StringUtils.isBlank(ad.title) && StringUtils.isBlank(ad.body) &&
                StringUtils.isBlank(ad.callToAction) && ad.adInfoIcon != null && ad.profileIcon != null) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Uses the stored ad, so 0 before any ad has loaded.
     */
    public int getAdType() {
        return getAdType(nativeAd);
    }

    /**
     * A VAST tag wins over an image, so an ad with both is type 2, and an ad with neither is 0.
     */
    private static int getAdType(NativeAd ad) {
        int type = 0;
        if (ad == null) {
            return type;
        }

        // 1: 이미지, 2: 비디오
        if (ad.mainImage != null && StringUtils.isNotBlank(ad.mainImage.url)) {
            type = 1;
        }
        if (StringUtils.isNotBlank(ad.vastTag)) {
            type = 2;
        }
        return type;
    }

    /**
     * Makes the main image view visible with the error background, even if a video was showing.
     */
    private void failActionImage() {
        if (mediaAdView != null) {
            ImageView imageView = mediaAdView.getMainImageView();
            imageView.setImageResource(R.drawable.adfit_error_bg);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void failAction() {
        // Image 로딩 실패 시와 ad 실패시 처리
        failActionImage();
        if (mediaAdView != null) {
            // Resets the media view to a 16 by 9 ratio, since a failed ad has no image size to
            // use.
            mediaAdView.setMediaSize(16, 9);
            mediaAdView.hideAllPanel();
            // The retry overlay appears only for a video whose ad passed validation, so it is not
            // shown for a missing or invalid ad.
            if (mediaAdView.getMediaType() == MediaAdView.TYPE_VIDEO && isValidAd(nativeAd)) {
                addErrorLayout(mediaAdView);
            }
        }
    }

    /**
     * Tapping the overlay calls bind(), which removes the view with id adfit_video_error_layout
     * before binding the ad again.
     */
    private void addErrorLayout(MediaAdView mediaAdView) {
        if (mediaAdView == null) {
            return;
        }
        View v = LayoutInflater.from(mContext).inflate(R.layout.adfit_error_text, null);
        mediaAdView.addView(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });
    }

    /**
     * findViewById returns the first matching view, so one overlay is removed per call.
     */
    private void removeErrorLayout(MediaAdView mediaAdView) {
        if (mediaAdView == null) {
            return;
        }
        View error = mediaAdView.findViewById(R.id.adfit_video_error_layout);
        if (error != null) {
            error.setVisibility(View.GONE);
            mediaAdView.removeView(error);
            AdCommon.error("removeErrorLayout : Remove Error Layout");
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        switch (playerState) {
            case STATE_PREPARED:
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                DebugUtil.broadcastMsg(mContext, "onAdLoaded");
                sendTrackType(TRACK_RENDERED);
                startViewableCheck(nativeAd);
                break;
            case STATE_ERROR:
                failAction();
                break;
        }
        if (adListener != null && (adListener instanceof NativeAdListener)) {
            ((NativeAdListener)adListener).onAdStateChanged(playerState);
        }

    }

    /**
     * @param isMuted 음소거의 변경
     */
    @Override
    public void onMuteChanged(boolean isMuted) {

    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void onProgressChanged(int duration, int progress) {

    }

    /**
     * Defaults to firing each matching tracker only once.
     */
    private void sendTrackType(String trackType) {
        sendTrackType(trackType, true);
    }

    /**
     * Every tracker whose type matches is sent. In once-mode the sent trackers are then removed
     * from nativeAd.events, so a second "rendered" (for example, a player that prepares again)
     * finds none. Click tracking passes false so its trackers stay.
     */
    private void sendTrackType(String trackType, boolean sendOnlyOnce) {
        if (StringUtils.isBlank(trackType)) {
            return;
        }
        final ArrayList<EventTracker> list = new ArrayList<EventTracker>();
        // send tracing
        if (nativeAd != null && nativeAd.events != null) {
            for (EventTracker tracker : nativeAd.events) {
                if (trackType.equals(tracker.type)) {
                    sendAsyncUrl(tracker.url);
                    if (sendOnlyOnce) {
                        list.add(tracker);
                    }
                }
            }
            if (sendOnlyOnce && list.size() > 0) {
                nativeAd.events.removeAll(list);
            }
        }
    }

    /**
     * Fire-and-forget request through the shared AdHttpContext; no result comes back here.
     */
    private void sendAsyncUrl(String url) {
        AdHttpContext.getInstance(mContext).sendAsync(url);
    }

    /**
     * NPE 를 내지 않기 위해 용도없이 작성
     *
     * @param key   key
     * @param value value
     */
    public void setTag(int key, Object value) {
    }

    /**
     * Tags are not stored: setTag does nothing and getTag returns null for every key.
     */
    public Object getTag(int key) {
        return null;
    }

    /**
     * Set through setMediaAdView or attachAdContainer and cleared by unbind; async image callbacks
     * check it for null before use.
     */
    private MediaAdView mediaAdView;

    private ImageView adInfoIconView;
    private ImageView profileIconView;
    private TextView profileNameView;
    private TextView titleView;
    private TextView bodyView;
    private Button callToAction;

    /**
     * Takes the landing click listener and is the view the viewability check measures.
     */
    protected ViewGroup containerView;

    private SparseArray<Object> mKeyedTags;
}
