/*
 * Builds one vertical screen with four ad slots: a banner, a video banner, a native ad and a
 * native video ad. Each slot gets a listener that prints its callbacks to standard output, and all
 * four loads start once the screen is set. The lifecycle methods pass pause, resume and destroy on
 * to the views and release the two native managers. That means onCreate, which creates every slot,
 * must have run before them.
 */
package com.kakao.adfit.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.AdWebView;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.kakao.adfit.ads.media.BannerVideoAdView;
import com.kakao.adfit.ads.media.KakaoAdManager;

/**
 * The example app's screen: the SDK's ad views, each printing its listener callbacks.
 */
public class ExampleActivity extends Activity {

    /** The banner, with the host's view of the slot its next ad loads into. */
    public static class ExampleBannerAdView extends BannerAdView {
        public ExampleBannerAdView(Context context) {
            super(context);
        }

        /**
         * Returns the web view in slot loadIndex of the inherited webViews array, or null while
         * that array does not exist yet. A caller can poll it until the banner has a view to load
         * into.
         */
        public AdWebView loadingWebView() {
            return webViews != null ? webViews[loadIndex] : null;
        }
    }

    /**
     * These fields are package-visible, which lets ExampleApp read each slot after onCreate has
     * filled them.
     */
    ExampleBannerAdView bannerAdView;
    FrameLayout nativeContainer;
    KakaoAdManager nativeAdManager;
    FrameLayout nativeVideoContainer;
    KakaoAdManager nativeVideoAdManager;
    BannerVideoAdView bannerVideoAdView;

    /**
     * Every listener writes lines tagged with the given name, such as "[banner] onAdFailed 3", so
     * the four slots can be told apart in one shared output.
     */
    static AdListener printing(final String name) {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                System.out.println("[" + name + "] onAdLoaded");
            }

            @Override
            public void onAdFailed(int errCode) {
                System.out.println("[" + name + "] onAdFailed " + errCode);
            }

            @Override
            public void onAdClicked() {
                System.out.println("[" + name + "] onAdClicked");
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);

        bannerAdView = new ExampleBannerAdView(this);
        bannerAdView.setClientId("banner-client");
        bannerAdView.setAdListener(printing("banner"));
        screen.addView(bannerAdView);

        // native ad: the app's container holds the SDK's default native layout
        nativeContainer = new FrameLayout(this);
        // With attachToRoot set to true, the inflated layout goes into the container itself, so
        // the container already holds it when the manager is built on it below.
        LayoutInflater.from(this).inflate(R.layout.adfit_default_native_ad_layout, nativeContainer, true);
        screen.addView(nativeContainer);
        nativeAdManager = new KakaoAdManager(nativeContainer);
        nativeAdManager.setClientId("native-client");
        nativeAdManager.setAdListener(printing("native"));

        // native video ad: the same layout, an answer with a VAST tag
        nativeVideoContainer = new FrameLayout(this);
        LayoutInflater.from(this).inflate(R.layout.adfit_default_native_ad_layout, nativeVideoContainer, true);
        screen.addView(nativeVideoContainer);
        nativeVideoAdManager = new KakaoAdManager(nativeVideoContainer);
        nativeVideoAdManager.setClientId("video-client");
        nativeVideoAdManager.setAdListener(printing("native video"));

        bannerVideoAdView = new BannerVideoAdView(this);
        bannerVideoAdView.setAdListener(printing("video banner"));
        // Index 1 inserts the video banner right under the banner, which gives the final order
        // banner, video banner, native, native video.
        screen.addView(bannerVideoAdView, 1);

        setContentView(screen);
        // Loads start only after setContentView, when every slot is already in the view tree.
        bannerAdView.loadAd();
        nativeAdManager.loadAd();
        nativeVideoAdManager.loadAd();
        bannerVideoAdView.loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the two banner views get resume and pause; the native managers are left alone here.
        bannerAdView.resume();
        bannerVideoAdView.onResume();
    }

    @Override
    protected void onPause() {
        // The views are paused before super.onPause, the reverse of the order used in onResume.
        bannerAdView.pause();
        bannerVideoAdView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        bannerAdView.destroy();
        // The native managers are unbound and both banners destroyed before the Activity's own
        // onDestroy runs.
        nativeAdManager.unbind();
        nativeVideoAdManager.unbind();
        bannerVideoAdView.onDestroy();
        super.onDestroy();
    }
}
