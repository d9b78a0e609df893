/*
 * Renders one native ad into a set of views. requestAd sends a single request, and handleResponse
 * parses the JSON into a NativeAd, validates it, fires its "downloaded" trackers, then calls
 * refreshAd to bind text, images or a VAST video, plus click listeners. Image ads report a load
 * when the main bitmap arrives. Video ads report it when the MediaAdView, observed through
 * MediaObserver, reaches STATE_PREPARED. Both paths fire "rendered" trackers and start a
 * viewability checker built from the ad's "viewable" trackers. Views must be bound before the
 * response arrives, because without a media view handleResponse stops right after the download
 * tracking.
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

import com.kakao.adfit.ads.AdError;
import com.kakao.adfit.ads.AdLoader;
import com.kakao.adfit.ads.AdLog;
import com.kakao.adfit.ads.BaseAdRenderer;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.media.widget.MediaObserver;
import com.kakao.adfit.ads.media.widget.OnCenterButtonClickListener;
import com.kakao.adfit.ads.na.NativeAd;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.kakao.adfit.common.inappbrowser.activity.IABActivity;
import com.kakao.adfit.common.json.AdResponseEx;
import com.kakao.adfit.common.json.EventTracker;
import com.kakao.adfit.common.viewable.MessageToaster;
import com.kakao.adfit.common.util.NetworkInfo;
import com.kakao.adfit.common.viewable.StringUtils;
import com.kakao.adfit.common.viewable.ViewabilityChecker;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Registered as a MediaObserver on the current MediaAdView, so player state and mute changes come
 * back to onPlayerStateChanged and onMuteChanged.
 */
public class NativeMediaAdRenderer extends BaseAdRenderer implements MediaObserver {
    private static final String TAG = NativeMediaAdRenderer.class.getSimpleName();

    /**
     * Matched against EventTracker.type in the ad's events. Downloaded and rendered are sent once
     * and then removed from the list. Click trackers are kept, so each click sends them again.
     */
    private static final String EVENT_DOWNLOADED = "downloaded";
    private static final String EVENT_RENDERED = "rendered";
    private static final String EVENT_VIEWABLE = "viewable";
    private static final String EVENT_CLICK = "click";

    /**
     * Defaults for the viewability checker, passed to setMinRatio and setMinDuration.
     * handleResponse replaces them when the response carries viewable options.
     */
    private static final int DEFAULT_VIEWABLE_AREA = 50;
    private static final int DEFAULT_VIEWABLE_TIME = 1000;

    private int viewableArea = DEFAULT_VIEWABLE_AREA;
    private int viewableTime = DEFAULT_VIEWABLE_TIME;

    protected ViewGroup containerView;

    private MediaAdView mediaAdView;
    private ImageView adInfoIconView;
    private ImageView profileIconView;
    private TextView profileNameView;
    private TextView titleView;
    private TextView bodyView;
    private Button callToActionButton;

    private Drawable placeholderDrawable;
    private Drawable errorDrawable; // 이미지 또는 동영상 로딩에 실패한 경우에 표시 할 이미지

    /**
     * Last parsed ad. refreshAd rebinds from it, and dispatchEvent removes one-shot trackers from
     * its events list.
     */
    NativeAd nativeAd;
    ViewabilityChecker viewableTracker;
    /**
     * Set true only after a successful viewability report. trackViewable then returns at once, and
     * nothing here sets it back to false, so a later refresh or re-prepare starts no new check.
     */
    boolean viewableReported = false;

    /**
     * Guards replacing and finishing viewableTracker, so the release and the install in
     * trackViewable do not interleave.
     */
    Object lock = new Object();

    /**
     * When set, receives ad-info and landing URLs in place of opening them in the in-app browser
     * activity, and the listener's onAdClicked is then skipped.
     */
    OnPrivateAdEventListener privateAdEventListener;

    /**
     * 허용된 앱에서만 리스너를 등록한다.
     *
     * @param l 리스너
     */
    public void setPrivateAdEventListener(final OnPrivateAdEventListener l) {
        // The listener is stored only when this app's package name equals an allow-list entry.
        // Otherwise the call does nothing and any earlier listener stays.
        final String packageName = context.getApplicationInfo().packageName;
        final String[] ALLOWED_PACKAGE_NAMES = {"com.kakao.talk"};
        for (String name : ALLOWED_PACKAGE_NAMES) {
            if (name.equals(packageName)) {
                privateAdEventListener = l;
                break;
            }
        }
    }

    /**
     * Keeps the container and takes its context, but does not search it for child views. Call
     * bindViews or inflateDefaultLayout afterwards.
     */
    public NativeMediaAdRenderer(ViewGroup containerView) {
        super(containerView.getContext());
        this.containerView = containerView;
    }

    /**
     * Leaves containerView null. inflateDefaultLayout and trackViewable both return early until
     * setContainerView supplies one.
     */
    public NativeMediaAdRenderer(Context context) {
        super(context);
    }

    /**
     * Stores the container and looks up the known child ids in it through bindViews, which also
     * registers a found media view.
     */
    public void setContainerView(ViewGroup containerView) {

        this.containerView = containerView;
        bindViews(containerView);

    }

    public void setMediaAdView(MediaAdView mediaAdView) {
        if (mediaAdView == null) {
            return;
        }

        // The old and the new view are unregistered before the new one is registered, so passing
        // the same view twice leaves a single registration. A view whose player state is not
        // STATE_IDLE is reset first.
        if (mediaAdView.getPlayerState() != STATE_IDLE) {
            mediaAdView.resetMedia();
        }
        if (this.mediaAdView != null) {
            this.mediaAdView.unregisterMediaObserver(this);
        }
        mediaAdView.unregisterMediaObserver(this);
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

    public void setCallToActionButton(Button cta) {
        this.callToActionButton = cta;
    }


    /**
     * Forwards the listener to the media view that is current now. A later setMediaAdView does not
     * carry it over, and with no media view it is only logged.
     */
    public void setOnCenterButtonClickListener(final OnCenterButtonClickListener l) {
        if (mediaAdView == null) {
            AdLog.e("setMediaAdView required");
        } else {
            mediaAdView.setOnCenterButtonClickListener(l);
        }
    }

    public boolean isPlaying() {
        return mediaAdView != null && mediaAdView.isPlaying();
    }

    /**
     * Returns -1 when no media view is set, so callers can tell that apart from a real player
     * state.
     */
    public int getPlayerState() {
        if (mediaAdView == null) {
            AdLog.e("setMediaAdView required");
            return -1;
        }
        return mediaAdView.getPlayerState();
    }

    public void enableAudioFocusPolicy(final boolean enable) {
        if (mediaAdView != null) {
            mediaAdView.enableAudioFocusPolicy(enable);
        }
    }

    public void playOrResume(final boolean wifioOnly) {
        if (mediaAdView != null) {
            mediaAdView.playOrResume(wifioOnly);
        }
    }

    public void play() {
        if (mediaAdView != null) {
            mediaAdView.playOrResume();
        }
    }

    public void pause() {
        if (mediaAdView != null) {
            mediaAdView.pause();
        }
    }

    /**
     * Stops observing and releases the player, and stops viewability tracking. Unlike destroy, it
     * keeps every view reference and the parsed ad.
     */
    public void release() {
        if (mediaAdView != null) {
            mediaAdView.unregisterMediaObserver(this);
            mediaAdView.release();
        }

        releaseViewableTracker();
    }

    public void mute() {
        if (mediaAdView != null) {
            mediaAdView.mute();
        }
    }

    /**
     * Returns false both when audio is on and when no media view is set.
     */
    public boolean isMute2() {
        if (mediaAdView != null) {
            return mediaAdView.isMute();
        } else {
            AdLog.e("MediaAdView is not set, isMute() returns false");
            return false;
        }
    }

    public void unmute() {
        if (mediaAdView != null) {
            mediaAdView.unmute();
        }
    }

    /**
     * Removes the retry layout first, so repeated retries do not stack overlays. It then rebinds
     * content and listeners from the stored ad, which reloads the image or VAST media. With no ad
     * parsed yet, only the removal happens.
     */
    public void refreshAd() {

        removeErrorLayout(mediaAdView);

        if (nativeAd != null) {
            bindAdContent(nativeAd);
            bindClickListeners(nativeAd);
        }

    }

    /**
     * Clears click listeners and drops each view reference, so views and renderer stop holding
     * each other. The image callback checks mediaAdView for null after this. A destroyed renderer
     * needs new views bound before it can show anything.
     */
    public void destroy() {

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

        // The retry layout and the center-button listener are removed while the reference is still
        // held. The player is then released and the bitmap dropped from the main image view.
        if (mediaAdView != null) {
            removeErrorLayout(mediaAdView);
            mediaAdView.setOnCenterButtonClickListener(null);
            mediaAdView.unregisterMediaObserver(this);
            mediaAdView.release();
            mediaAdView.getMainImageView().setImageDrawable(null);
            mediaAdView.setOnClickListener(null);
            mediaAdView = null;
        }

        if (bodyView != null) {
            bodyView.setOnClickListener(null);
            bodyView = null;
        }

        if (callToActionButton != null) {
            callToActionButton.setOnClickListener(null);
            callToActionButton = null;
        }

        // A running viewability check would otherwise keep watching the dropped container.
        releaseViewableTracker();

    }


    // NATIVE ADS view
    public void inflateDefaultLayout() {
        if (containerView == null) {
            AdLog.d("ContainverView is null return;");
            return;
        }

        // Inflated unattached and then appended, so any views already in the container stay in
        // place.
        View defaultlayout = LayoutInflater.from(context).inflate(R.layout.adfit_default_native_ad_layout, null, false);
        containerView.addView(defaultlayout);
        bindViews(defaultlayout);
    }

    /**
     * Looks up each fixed id. An id not found leaves the field as it was, so custom setters and
     * bindViews can be mixed. A found media view goes through setMediaAdView and is registered as
     * observed.
     */
    public void bindViews(View containerView) {
        if (containerView == null) {
            return;
        }

        ImageView iconView = (ImageView) containerView.findViewById(R.id.adfit_profile_icon);
        if (iconView != null) {
            setProfileIconView(iconView);
        }

        TextView profileName = (TextView) containerView.findViewById(R.id.adfit_profile_name);
        if (profileName != null) {
            setProfileNameView(profileName);
        }

        ImageView adinfoImageView = (ImageView) containerView.findViewById(R.id.adfit_ad_info_icon);
        if (adinfoImageView != null) {
            setAdInfoIconView(adinfoImageView);
        }

        TextView titleNameView = (TextView) containerView.findViewById(R.id.adfit_title);
        if (titleNameView != null) {
            setTitleView(titleNameView);
        }

        MediaAdView mediaView = (MediaAdView) containerView.findViewById(R.id.adfit_media);
        if (mediaView != null) {
            setMediaAdView(mediaView);
        }

        TextView bodyText = (TextView) containerView.findViewById(R.id.adfit_body);
        if (bodyText != null) {
            setBodyView(bodyText);
        }

        Button buttonView = (Button) containerView.findViewById(R.id.adfit_call_to_action);
        if (buttonView != null) {
            setCallToActionButton(buttonView);
        }
    }

    /**
     * The media branch follows resolveMediaType. For example, an ad with both a main image URL and
     * a VAST tag is TYPE_VIDEO, because the VAST check runs last. Text views and icons are filled
     * whatever the media type.
     */
    private void bindAdContent(final NativeAd ad) {
        if (ad == null) {
            return;
        }

        ImageLoader imageLoader = AdLoader.getInstance(context).getImageLoader();

        if (mediaAdView != null) {

            int mediaType = resolveMediaType(ad);

            mediaAdView.setMediaType(mediaType);

            // TYPE_IMAGE: 이미지 광고, TYPE_VIDEO: 동영상(VAST) 광고
            if (mediaAdView.getMediaType() == MediaAdView.TYPE_IMAGE) {

                mediaAdView.hideAllPanel();
                mediaAdView.hideVideo();

                if (ad.mainImage != null && StringUtils.isNotEmpty(ad.mainImage.url)) {
                    // The placeholder stays until the bitmap arrives or the error drawable
                    // replaces it.
                    mediaAdView.getMainImageView().setImageDrawable(getPlaceholderDrawable());
                    ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // destroy() can null mediaAdView before the callback arrives; the
                            // image then has nowhere to go, and nothing is reported.
                            if (mediaAdView == null) {
                                return;
                            }
                            // Volley's ImageLoader first calls onResponse with isImmediate true
                            // and a null bitmap when the image is not cached. That case means
                            // still loading. Only a null bitmap on a later, non-immediate call
                            // counts as a failure to draw.
                            if (response.getBitmap() != null) {
                                Bitmap bmp = response.getBitmap();
                                ImageView view = mediaAdView.getMainImageView();
                                view.setImageBitmap(bmp);

                                int srcWidth = bmp.getWidth();
                                int srcHeight = bmp.getHeight();
                                // The bitmap's own size is handed to the media view.
                                // showFailureState uses 16 by 9 instead.
                                mediaAdView.setMediaSize(srcWidth, srcHeight);

                                // For image ads this is where a load is reported. Video ads report
                                // it from onPlayerStateChanged.
                                if (listener != null) {
                                    listener.onAdLoaded();
                                }
                                MessageToaster.show(context, "onAdLoaded");
                                // Rendered trackers are removed after sending, so a later
                                // refreshAd that loads the image again does not resend them.
                                trackEvent(EVENT_RENDERED);
                                trackViewable(ad);
                            } else {
                                if (!isImmediate) {
                                    if (listener != null) {
                                        listener.onAdFailed(AdError.FAIL_TO_DRAW.getErrorCode());
                                    }
                                    MessageToaster.show(context, "onAdFailed : fail to draw");
                                    showErrorImage();
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Unlike onResponse, this does not check mediaAdView. showErrorImage
                            // does its own null check.
                            if (listener != null) {
                                listener.onAdFailed(AdError.FAIL_TO_DRAW.getErrorCode());
                            }
                            MessageToaster.show(context, "onAdFailed : fail to draw");
                            showErrorImage();
                        }
                    };

                    imageLoader.get(ad.mainImage.url, imageListener);
                }
            } else {

                if (StringUtils.isNotEmpty(ad.vastTag)) {

                    // The player is reset before new VAST content is loaded, unless it is still in
                    // STATE_IDLE.
                    if (mediaAdView.getPlayerState() != STATE_IDLE) {
                        mediaAdView.resetMedia();
                    }

                    mediaAdView.showVideo();
                    mediaAdView.loadVastString(ad.vastTag);

                    // prepareAsync is called only when loading the VAST string leaves the player
                    // in STATE_INITIALIZED.
                    if (mediaAdView.getPlayerState() == STATE_INITIALIZED) {
                        mediaAdView.prepareAsync();
                    }

                }


                // Thumbnail shown over the video area. The bundled background stays until the
                // thumbnail arrives. Success or failure here reports nothing to the listener,
                // because load and failure for video come from player states.
                if (ad.videoImage != null && StringUtils.isNotEmpty(ad.videoImage.url)) {
                    mediaAdView.getMainImageView().setImageResource(R.drawable.adfit_error_bg);
                    ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null && mediaAdView != null) {
                                Bitmap bmp = response.getBitmap();
                                ImageView view = mediaAdView.getMainImageView();
                                // In STATE_ERROR, showFailureState has already put the error drawable
                                // in this view, so the thumbnail must not overwrite it.
                                if (getPlayerState() != STATE_ERROR) {
                                    view.setImageBitmap(bmp);
                                }

                            }

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A thumbnail error only swaps in the error drawable. The player state
                            // still decides whether the ad failed.
                            showErrorImage();

                        }
                    };
                    imageLoader.get(ad.videoImage.url, imageListener);
                }


            }
        }

        // Ad INFO
        if (adInfoIconView != null && ad.adInfoIcon != null) {
            if (StringUtils.isNotEmpty(ad.adInfoIcon.url)) {
                imageLoader.get(ad.adInfoIcon.url, ImageLoader.getImageListener(adInfoIconView, R.drawable.adfit_ad_info, 0));
            } else {
                adInfoIconView.setImageResource(R.drawable.adfit_ad_info);
            }
        }

        // 프로필 이미지
        if (profileIconView != null && ad.profileIcon != null) {

            if (StringUtils.isNotEmpty(ad.profileIcon.url)) {
                imageLoader.get(ad.profileIcon.url, ImageLoader.getImageListener(profileIconView, R.drawable.adfit_inapp_error_icon_reload, 0));
            } else {
                profileIconView.setImageResource(R.drawable.adfit_inapp_error_icon_reload);
            }

        }

        // Null fields are passed to setText too, so an ad without that field clears the view's
        // previous text.
        if (profileNameView != null) {
            profileNameView.setText(ad.profileName);
        }

        if (titleView != null) {
            titleView.setText(ad.title);
        }

        if (bodyView != null) {
            bodyView.setText(ad.body);
        }

        if (callToActionButton != null) {
            callToActionButton.setText(ad.callToAction);
        }
    }

    /**
     * Each call installs new listeners that capture this ad, replacing those from an earlier bind.
     */
    private void bindClickListeners(final NativeAd ad) {
        if (ad == null) {
            return;
        }

        // 광고 정보 클릭시 App In-Browser
        if (adInfoIconView != null) {
            adInfoIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdLog.log(TAG, "Ad Info Clicked: open in app browser.");
                    // A tap with no ad-info URL does nothing.
                    if (StringUtils.isEmpty(ad.adInfoUrl)) {
                        return;
                    }

                    if (privateAdEventListener != null) {
                        privateAdEventListener.onPrivateAdEvent(ad.adInfoUrl);
                    } else {
                        Intent intent = IABActivity.createIntent(context, ad.adInfoUrl);
                        context.startActivity(intent);
                    }
                }
            });
        }

        // 컨텐츠 클릭 이벤트 (랜딩페이지 오픈)
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdLog.log(TAG, "Ad Clicked: open in app browser.");
                if (StringUtils.isEmpty(ad.landingUrl)) {
                    return;
                }

                // Adds two query parameters: b is F when the tapped view is shown and B otherwise,
                // and r is R when roaming and N otherwise. A landing URL with no query, tapped on
                // a visible view while not roaming, gains ?b=F&r=N.
                String url = Uri.parse(ad.landingUrl).buildUpon()
                        .appendQueryParameter("b", v.isShown() ? "F" : "B")
                        .appendQueryParameter("r", NetworkInfo.getInstance().isRoaming() ? "R" : "N")
                        .build().toString();

                MessageToaster.show(context, "onAdClicked");

                // With a private listener, the listener's onAdClicked is not called. Click
                // trackers below fire on both paths.
                if (privateAdEventListener != null) {
                    privateAdEventListener.onPrivateAdEvent(url);
                } else {
                    Intent intent = IABActivity.createIntent(context, url);
                    context.startActivity(intent);
                    AdLog.log(TAG, "Ad Clicked: send async request. ");
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }
                // Click trackers are not removed, so each click sends them again.
                dispatchEvent(EVENT_CLICK, false);
            }
        };

        if (profileIconView != null) {
            profileIconView.setOnClickListener(clickListener);
        }

        if (profileNameView != null) {
            profileNameView.setOnClickListener(clickListener);
        }

        if (titleView != null) {
            titleView.setOnClickListener(clickListener);
        }

        // Only image ads make the media view itself open the landing page.
        if (mediaAdView != null && getMediaType() == MediaAdView.TYPE_IMAGE) {
            mediaAdView.setOnClickListener(clickListener);
        }

        if (bodyView != null) {
            bodyView.setOnClickListener(clickListener);
        }

        if (callToActionButton != null) {
            callToActionButton.setOnClickListener(clickListener);
        }

    }

    /**
     * Set before sending, so a second requestAd on this instance, even while the first is in
     * flight, sends nothing. Nothing here resets it.
     */
    boolean requested = false;

    private SparseArray<Object> tags;

    @Override
    public void requestAd() {
        String url = "https://display.ad.example/sdk/native";

        if (requested == false) {
            requested = true;
            sendRequest(url);
        }
    }

    /**
     * Status is compared ignoring case, so "ok" passes and "no_ad" maps to NO_AD. A missing status
     * makes compareToIgnoreCase throw, and the catch below reports INVALID_AD.
     */
    @Override
    protected void handleResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            AdResponseEx adResponse = new AdResponseEx(NativeAd.class);
            adResponse.importFromJson(json);

            if ("OK".compareToIgnoreCase(adResponse.status) != 0) {
                // 성공하지 못함.
                if (listener != null) {
                    if ("NO_AD".compareToIgnoreCase(adResponse.status) == 0) {
                        listener.onAdFailed(AdError.NO_AD.getErrorCode());
                        MessageToaster.show(context, "onAdFailed : no ad");
                    } else {
                        listener.onAdFailed(AdError.INVALID_AD.getErrorCode());
                        MessageToaster.show(context, "onAdFailed : invalid ad");
                    }
                }
                showFailureState();
                return;
            }

            if (adResponse.ads == null) {
                if (listener != null) {
                    listener.onAdFailed(AdError.INVALID_AD.getErrorCode());
                }
                MessageToaster.show(context, "onAdFailed : invalid ad");
                showFailureState();
                return;
            }

            // Only the first ad of the list is used. Any others are ignored.
            nativeAd = (NativeAd) adResponse.ads.get(0);

            if (!isValidAd(nativeAd)) {
                if (listener != null) {
                    listener.onAdFailed(AdError.INVALID_AD.getErrorCode());
                }
                MessageToaster.show(context, "onAdFailed : invalid ad");
                showFailureState();
                return;
            }

            // onAdReceived exists only on NativeAdListener, so plain listeners get only loaded,
            // failed and clicked callbacks.
            if (listener != null) {
                if (listener instanceof NativeAdListener) {
                    ((NativeAdListener) listener).onAdReceived();
                }
            }
            MessageToaster.show(context, "onAdReceived : OK");

            // Sent before the view check, so a download is tracked even when there is no media
            // view to render into.
            trackEvent(EVENT_DOWNLOADED);

            if (!hasMediaView()) {
                AdLog.e("View is not valid");
                return;
            }

            // Stored before refreshAd, so the viewability check started after rendering uses the
            // response's settings.
            if (adResponse.options != null && adResponse.options.viewable != null) {
                viewableArea = adResponse.options.viewable.area;
                viewableTime = adResponse.options.viewable.time;
            }

            refreshAd();

        } catch (Exception e) {
            // A body that is not an ad's JSON, or an empty ad list, fails as an invalid ad.
            if (listener != null) {
                listener.onAdFailed(AdError.INVALID_AD.getErrorCode());
            }
            MessageToaster.show(context, "onAdFailed : invalid ad");
            showFailureState();
        }
    }

    @Override
    protected void onRequestFailed(Exception e) {
        if (listener != null) {
            listener.onAdFailed(AdError.HTTP_FAILED.getErrorCode());
        }
        MessageToaster.show(context, "onAdFailed : http failed");
        showFailureState();
    }

    /**
     * Gathers every "viewable" tracker URL as a tag. With none, or with no container attached
     * inside an activity, no checker is built. Success sends the tags, sets viewableReported and
     * releases the checker. Error sends each "error_client" tracker and releases it too.
     */
    private void trackViewable(final NativeAd ad) {
        if (ad == null || viewableReported) {
            return;
        }

        final ArrayList<String> viewableUrls = new ArrayList<>();
        if (ad.events != null) {
            for (EventTracker tracker : ad.events) {
                if (tracker.type.equals(EVENT_VIEWABLE)) {
                    viewableUrls.add(tracker.url);
                }
            }
        }

        if (viewableUrls.size() > 0) {
            ViewabilityChecker.ViewableListener viewableListener = new ViewabilityChecker.ViewableListener() {
                @Override
                public void onViewableSuccess(ArrayList<String> tags) {
                    viewableReported = true;

                    for (String url : tags) {
                        sendEventUrl(url);
                    }

                    releaseViewableTracker();
                }

                @Override
                public void onViewableError() {
                    for (EventTracker tracker : ad.events) {
                        if (tracker.type.equals("error_client")) {
                            // The event name is appended straight to the error tracker URL, so a
                            // tracker ending in "e=" becomes "e=viewable".
                            sendEventUrl(tracker.url + EVENT_VIEWABLE);
                        }
                    }
                    releaseViewableTracker();
                }
            };

            if (containerView == null) {
                return;
            }

            if (ViewabilityChecker.isViewInActivity(containerView)) {
                ViewabilityChecker.Builder builder = new ViewabilityChecker.Builder(containerView, viewableListener);
                for (String url : viewableUrls) {
                    builder.addTag(url);
                }

                builder.setMinRatio(viewableArea);
                builder.setMinDuration(viewableTime);

                // Any previous checker is finished before the new one is stored and started, so
                // only one runs at a time.
                synchronized (lock) {
                    releaseViewableTracker();
                    viewableTracker = builder.build();
                    viewableTracker.start();
                }
            }
        }
    }

    /**
     * Finishes the checker if present and clears the field. With no checker, only the null
     * assignment happens.
     */
    private void releaseViewableTracker() {
        synchronized (lock) {
            if (viewableTracker != null) {
                viewableTracker.finish();
            }
            viewableTracker = null;
        }
    }

    private boolean hasMediaView() {
        if (mediaAdView == null) {
            AdLog.e("You should have MediaAdView");
            return false;
        }
        return true;
    }

    /**
     * The closing && validMedia makes the result equal validMedia. An ad with a title but neither
     * a main image URL nor a VAST tag is invalid, and an ad with only a VAST tag and no text is
     * valid.
     */
    private static boolean isValidAd(NativeAd adResponse) {
        if (adResponse == null) {
            return false;
        }

        boolean validMedia = false;
        if (adResponse.mainImage != null && StringUtils.isNotEmpty(adResponse.mainImage.url)) {
            validMedia = true;
        }

        if (StringUtils.isNotEmpty(adResponse.vastTag)) {
            validMedia = true;
        }
        return !(StringUtils.isEmpty(adResponse.profileName) && StringUtils.isEmpty(adResponse.title) && StringUtils.isEmpty(adResponse.body) && StringUtils.isEmpty(adResponse.callToAction) && adResponse.profileIcon == null && !validMedia) && validMedia;
    }

    public int getMediaType() {
        return resolveMediaType(nativeAd);
    }

    /**
     * TYPE_NONE for a null ad or one without media. A VAST tag wins over a main image because it
     * is checked last.
     */
    private static int resolveMediaType(NativeAd adResponse) {
        int type = MediaAdView.TYPE_NONE;
        if (adResponse == null) {
            return type;
        }

        if (adResponse.mainImage != null && StringUtils.isNotEmpty(adResponse.mainImage.url)) {
            type = MediaAdView.TYPE_IMAGE;
        }

        if (StringUtils.isNotEmpty(adResponse.vastTag)) {
            type = MediaAdView.TYPE_VIDEO;
        }
        return type;
    }

    protected void setPlaceholderResource(int redId) {
        placeholderDrawable = (getContext().getResources().getDrawable(redId));
    }

    protected void setPlaceholderDrawable(final Drawable drawable) {
        placeholderDrawable = drawable;
    }

    /**
     * Created on first use from the bundled background when no placeholder was set.
     */
    private Drawable getPlaceholderDrawable() {
        if (placeholderDrawable == null) {
            placeholderDrawable = (getContext().getResources().getDrawable(R.drawable.adfit_error_bg));
        }
        return placeholderDrawable;
    }

    public void setErrorResource(int redId) {
        errorDrawable = (getContext().getResources().getDrawable(redId));
    }

    public void setErrorDrawable(final Drawable drawable) {
        errorDrawable = drawable;
    }

    /**
     * Falls back to the same bundled background as the placeholder.
     */
    private Drawable getErrorDrawable() {
        if (errorDrawable == null) {
            errorDrawable = (getContext().getResources().getDrawable(R.drawable.adfit_error_bg));
        }
        return errorDrawable;
    }

    /**
     * Forces the main image view visible, so the error drawable shows even where the video branch
     * is in use.
     */
    private void showErrorImage() {
        if (mediaAdView != null) {
            ImageView mediaImageView = mediaAdView.getMainImageView();
            mediaImageView.setImageDrawable(getErrorDrawable());
            mediaImageView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The media view is sized 16 by 9 and its panels hidden. The retry layout is added only for a
     * video media type and only when the stored ad is valid, so failures before any ad is parsed
     * show just the error image.
     */
    private void showFailureState() {
        showErrorImage();

        if (mediaAdView != null) {
            mediaAdView.setMediaSize(16, 9);
            mediaAdView.hideAllPanel();

            if (mediaAdView.getMediaType() == MediaAdView.TYPE_VIDEO) {
                if (isValidAd(nativeAd)) {
                    addErrorLayout(mediaAdView);
                }
            }

        }
    }

    /**
     * A tap on the layout calls refreshAd, which finds it by adfit_video_error_layout, removes it
     * and rebinds the ad. That id is what removeErrorLayout searches for.
     */
    private void addErrorLayout(final MediaAdView mediaAdView) {
        if (mediaAdView == null) {
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.adfit_error_text, null);

        mediaAdView.addView(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAd();
            }
        });

    }

    private void removeErrorLayout(final MediaAdView mediaAdView) {

        if (mediaAdView == null) {
            return;
        }

        // Only the first view carrying the id is found and removed.
        View errorView = mediaAdView.findViewById(R.id.adfit_video_error_layout);

        if (errorView != null) {
            errorView.setVisibility(View.GONE);
            mediaAdView.removeView(errorView);
            AdLog.e("removeErrorLayout : Remove Error Layout");
        }

    }

    @Override
    public void onPlayerStateChanged(int newState) {
        // Only STATE_PREPARED reports a load and starts viewability tracking, and STATE_ERROR shows
        // the failure state. Every state, including these two, is then forwarded to a
        // NativeAdListener.
        switch (newState) {
            case STATE_PREPARED:
                if (listener != null) {
                    listener.onAdLoaded();
                }
                MessageToaster.show(context, "onAdLoaded");
                // Rendered trackers are one-shot, so a second STATE_PREPARED after a retry sends
                // none. trackViewable also returns early once viewability has been reported.
                trackEvent(EVENT_RENDERED);
                trackViewable(nativeAd);
                break;
            case STATE_ERROR:
                showFailureState();
                break;
            default:
                break;
        }
        if (listener != null) {
            if (listener instanceof NativeAdListener) {
                ((NativeAdListener) listener).onAdStateChanged(newState);
            }
        }
    }

    @Override
    public void onMuteChanged(boolean mute) {
        if (listener != null) {
            if (listener instanceof NativeAdListener) {
                ((NativeAdListener) listener).onMuteChanged(mute);
            }
        }
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void onProgressChanged(int duration, int progress) {
    }

    /**
     * One-shot dispatch: matching trackers are sent and then removed.
     */
    private void trackEvent(String event) {
        dispatchEvent(event, true);
    }

    /**
     * Sends every tracker whose type equals the event. Removal is collected in a separate list and
     * applied after the loop, because removing during the for-each would throw
     * ConcurrentModificationException. With events rendered A, rendered B and click C,
     * trackEvent("rendered") sends A and B and leaves only C. A second call sends nothing.
     */
    private void dispatchEvent(final String event, boolean removeAfterDispatch) {
        if (StringUtils.isEmpty(event)) {
            return;
        }

        ArrayList<EventTracker> removeIds = new ArrayList<>();

        if (nativeAd != null && nativeAd.events != null) {
            for (EventTracker et : nativeAd.events) {
                if (event.equals(et.type)) {
                    sendEventUrl(et.url);
                    if (removeAfterDispatch) {
                        removeIds.add(et);
                    }
                }
            }
            // tracking 1회성 이벤트만 제거
            if (removeAfterDispatch && removeIds.size() > 0) {
                nativeAd.events.removeAll(removeIds);
            }
        }
    }

    /**
     * Sending goes through the shared AdLoader for this context.
     */
    private void sendEventUrl(String url) {
        AdLoader.getInstance(context).sendTrackingUrl(url);
    }

    /**
     * setTag stores nothing, and getTag returns null for every key.
     */
    public void setTag(int key, Object tag) {
    }

    public Object getTag(int key) {
        return null;
    }

}
