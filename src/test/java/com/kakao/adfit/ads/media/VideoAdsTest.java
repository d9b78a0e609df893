/*
 * Covers the video paths: native video through KakaoAdManager and NativeAdManager, plus the
 * VideoAdView and BannerVideoAdView banners, all fed VAST answers by AdServerStub. Robolectric's
 * MediaPlayer plays only registered sources, so setUp registers both clips as 8-second media
 * before any ad loads. Playback progress is read from request lines of the form GET
 * /vast?ad=<ad>&event=<event>, which tracked rebuilds exactly. Each test sets wifi or mobile
 * itself, because the off-wifi cases depend on the active network; the sizing test needs no
 * network at all.
 */
package com.kakao.adfit.ads.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kakao.adfit.TestHost;
import com.kakao.adfit.ads.AdError;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.media.widget.MediaObserver;
import com.kakao.adfit.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {

    private AdServerStub stub;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = new AdServerStub();
        stub.routeAllHttpHere();
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // With zero preparation time, the players become prepared as soon as the looper runs.
        registerClip("native-video", 0);
        registerClip("video-banner", 0);
    }

    /** Host's part: Robolectric's MediaPlayer plays what is registered with it, here an 8 s clip. */
    private static void registerClip(String clip, int preparationMillis) {
        // The duration is 8000 ms, so the quartiles fall at 2, 4 and 6 s of playback and
        // completion at 8 s, all after the given preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.adserver.example/video/" + clip + ".mp4"),
                new ShadowMediaPlayer.MediaInfo(8000, preparationMillis));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** The app's container holding the SDK's default native layout. */
    private FrameLayout nativeLayout() {
        FrameLayout container = new FrameLayout(activity);
        // Each call replaces the activity's content with a fresh container.
        activity.setContentView(container);
        LayoutInflater.from(activity).inflate(R.layout.adfit_default_native_ad_layout, container, true);
        return container;
    }

    /** The app's video banner, shown, listened to and loading. */
    private BannerVideoAdView videoBanner() {
        BannerVideoAdView banner = new BannerVideoAdView(activity);
        // The banner becomes the activity's content before loadAd, so it is already on screen when
        // loading starts.
        activity.setContentView(banner);
        banner.setAdListener(TestHost.recording(events));
        banner.loadAd();
        return banner;
    }

    private boolean tracked(String ad, String event) {
        // This is an exact match on the full request line, with ad and event in that order.
        return stub.requests().contains("GET /vast?ad=" + ad + "&event=" + event);
    }

    @Test
    public void nativeVideoPlaysAndRequestsQuartileTrackers() throws Exception {
        TestHost.device(true);
        FrameLayout container = nativeLayout();
        KakaoAdManager manager = new KakaoAdManager(container);
        manager.setClientId("video-client");
        manager.setAdListener(TestHost.recording(events));
        manager.loadAd();
        // Playback is started only after the player reports prepared.
        TestHost.await(() -> manager.getPlayerState() == MediaObserver.STATE_PREPARED);

        // Mute state flips at once, without running the looper.
        manager.mute();
        assertTrue(manager.isMute());
        manager.unmute();
        assertFalse(manager.isMute());
        manager.playOrResume();
        // Midpoint, 4 s into the clip, is reached before the pause, and start must be tracked as
        // well.
        TestHost.await(() -> tracked("native-video", "start") && tracked("native-video", "midpoint"));
        // Pausing and resuming here produce the pause and resume trackers checked below.
        manager.pause();
        assertFalse(manager.isPlaying());
        manager.playOrResume();
        TestHost.await(() -> tracked("native-video", "complete"));

        // The quartiles at 2 and 6 s passed during the two stretches of playback.
        for (String event : new String[] {"firstQuartile", "thirdQuartile", "pause", "resume"}) {
            assertTrue(event, tracked("native-video", event));
        }
        // The player stays in the completed state after the clip ends, and no failure was
        // reported.
        assertEquals(MediaObserver.STATE_COMPLETED, manager.getPlayerState());
        assertEquals("[loaded]", events.toString());
    }

    @Test
    public void nativeAdManagerFlagsAutoplayMutedOnWifiAndHideOnComplete() throws Exception {
        TestHost.device(true);
        FrameLayout container = nativeLayout();
        NativeAdManager manager = new NativeAdManager(container);
        // The flags combine as bits: autoplay on wifi, and hiding the container once the clip
        // completes.
        manager.setFlag(AdFlag.FLAG_WIFI_AUTOPLAY | AdFlag.FLAG_HIDE_WHEN_COMPLETED);
        manager.setClientId("video-client");
        manager.loadAd();
        MediaAdView media = container.findViewById(R.id.adfit_media);

        // No play call is made here; on wifi the flag starts playback by itself, and playback
        // starts muted.
        TestHost.await(media::isPlaying);
        assertTrue(media.isMute());
        assertTrue(stub.requests().contains("GET /vast?ad=native-video&event=start"));
        // Hiding the container waits for completion, which takes the clip's full 8 s of looper
        // time.
        TestHost.await(() -> container.getVisibility() == View.GONE);
        assertTrue(tracked("native-video", "complete"));
        manager.onDestroy();
    }

    @Test
    public void nativeAdManagerWithOnlyAMediaViewAsksBeforePlayingOffWifi() throws Exception {
        // A mobile network, so there is no autoplay, and playing needs the user's consent.
        TestHost.device(false);
        MediaAdView media = new MediaAdView(activity);
        activity.setContentView(media);
        // Built on the activity with only a media view set and no other ad views.
        NativeAdManager manager = new NativeAdManager(activity);
        manager.setMediaAdView(media);
        manager.setClientId("video-client");
        manager.loadAd();
        TestHost.await(() -> media.getPlayerState() == MediaObserver.STATE_PREPARED);

        // Off wifi, the center button opens a confirmation dialog and leaves the video paused.
        manager.onCenterButtonClicked();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(media.isPlaying());
    }

    @Test
    public void mediaViewSizedBeforeLayoutTakesItsParentsWidth() {
        FrameLayout parent = new FrameLayout(activity);
        // The parent is 160 px wide; idling runs the layout pass so that width is known.
        activity.setContentView(parent, new ViewGroup.LayoutParams(160, 400));
        shadowOf(Looper.getMainLooper()).idle();
        MediaAdView media = new MediaAdView(activity);
        parent.addView(media);
        // A 16:9 media size scales the parent's width to 160 * 9 / 16 = 90 px of image height,
        // even though the media view itself has not been laid out.
        media.setMediaSize(16, 9);
        assertEquals(90, media.getMainImageView().getLayoutParams().height);
    }

    @Test
    public void videoAdViewLoadsVastAndPlaysOnWifi() throws Exception {
        TestHost.device(true);
        VideoAdView video = new VideoAdView(activity);
        activity.setContentView(video);
        video.setAdListener(TestHost.recording(events));
        video.loadAd();
        TestHost.await(() -> events.contains("loaded"));
        // Playback is started explicitly after loaded; reaching midpoint at 4 s shows it is
        // running.
        video.playAd();
        TestHost.await(() -> tracked("video-banner", "midpoint"));
    }

    @Test
    public void videoBannerLoadsVastAndPlaysOnWifi() throws Exception {
        TestHost.device(true);
        BannerVideoAdView banner = videoBanner();

        // On wifi the banner plays without any call, so loaded and playing are both awaited.
        TestHost.await(() -> events.contains("loaded") && banner.mediaAdView.isPlaying());
        // The banner's first request goes to the /sdk/adam path.
        assertTrue(stub.requests().get(0).startsWith("GET /sdk/adam"));
        TestHost.await(() -> tracked("video-banner", "complete"));
        // firstQuartile is checked after complete, once the whole run has been tracked.
        assertTrue(tracked("video-banner", "firstQuartile"));
    }

    @Test
    public void videoBannerResumedWhilePreparingTracksQuartilesOnlyFromRealPlayback() throws Exception {
        TestHost.device(true);
        // Preparing takes a second here, so the app's onResume after onAdLoaded comes while preparing.
        registerClip("video-banner", 1000);
        BannerVideoAdView banner = videoBanner();
        TestHost.await(() -> events.contains("loaded"));
        // Reads looper uptime, the clock TestHost advances, just before onResume.
        long resumedAt = SystemClock.uptimeMillis();
        banner.onResume();

        // The first quarter of the 8 s clip is reached only after preparing and 2 s of playback.
        TestHost.await(() -> tracked("video-banner", "firstQuartile"));
        // One second of preparing comes before the first quartile at 2 s of playback, so at least
        // 2 s must pass after onResume, showing that time spent preparing did not count toward the
        // quartiles.
        assertTrue(SystemClock.uptimeMillis() - resumedAt >= 2000);
        // Completion, at 8 s of playback, must not have been tracked yet.
        assertFalse(tracked("video-banner", "complete"));
    }

    @Test
    public void videoBannerOffWifiAsksBeforePlaying() throws Exception {
        TestHost.device(false);
        BannerVideoAdView banner = videoBanner();
        // Prepared on a mobile network but not playing, since nothing autoplays off wifi.
        TestHost.await(() -> banner.mediaAdView.getPlayerState() == MediaObserver.STATE_PREPARED);
        assertFalse(banner.mediaAdView.isPlaying());

        banner.onCenterButtonClicked();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertFalse(banner.mediaAdView.isPlaying());
        // Confirming the dialog starts playback.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> banner.mediaAdView.isPlaying());
    }

    @Test
    public void videoBannerHttpErrorFails() throws Exception {
        TestHost.device(true);
        // The error status is set before loading, so the very first request fails.
        stub.failWith(500);
        videoBanner();
        TestHost.await(() -> !events.isEmpty());
        // Exactly one HTTP_FAILED event is reported.
        assertEquals(TestHost.failed(AdError.HTTP_FAILED), events.toString());
    }
}
