/*
 * Tests the video player view on a Robolectric shadow media player playing an 8 s clip. The main
 * test wires the player's playback listener to the default controls by hand, as an app would. It
 * then checks the icons, seek bar, remaining time and mute state. The other tests start from
 * playing() and check three behaviours: texture sizing from the video's aspect, volume after audio
 * focus changes, and releasing the player from the completion callback.
 */
package com.kakao.adfit.ads.media.widget;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.kakao.adfit.TestHost;
import com.kakao.adfit.ads.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest {

    /**
     * The data source that each test registers with ShadowMediaPlayer, with its duration.
     */
    private static final String CLIP = "https://media.adserver.example/video/player.mp4";

    @Test
    public void playsWithPlayPauseMuteRemainingTimeAndSeekBar() throws Exception {
        // Registers an 8000 ms duration and a preparation delay of 0 for the clip, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(8000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        VideoPlayerView player = new VideoPlayerView(activity);
        DefaultVideoControlsView controls = new DefaultVideoControlsView(activity);
        player.addView(controls);
        // A new player is muted, and its sound button says so.
        assertEquals(R.drawable.adfit_btn_sound_off, shadowOf(controls.getSoundImageView().getDrawable()).getCreatedFromResId());
        activity.setContentView(player);

        // The app joins the player's events to the controls, and the play button to the player.
        player.setOnPlayListener(new VideoMediaPlayer.PlaybackListener() {
            @Override
            public void onPlayFinished() {
                controls.onPlayerStateChanged(MediaObserver.STATE_COMPLETED);
            }

            @Override
            public void onPaused() {
                controls.onPlayerStateChanged(MediaObserver.STATE_PAUSE);
            }

            @Override
            public void onPlaying(boolean visible) {
                controls.onPlayerStateChanged(MediaObserver.STATE_START);
            }

            @Override
            public void onMute(boolean mute) {
                controls.onMuteChanged(mute);
            }

            @Override
            public void onError() {
                controls.onPlayerStateChanged(MediaObserver.STATE_ERROR);
            }
        });
        controls.getPlayImageView().setOnClickListener(v -> {
            if (player.isPlaying()) {
                player.pausePlayback();
            } else {
                player.startPlayback();
            }
        });

        player.setDataSource(CLIP);
        player.prepare();
        // Polls until the player reports it is prepared, because prepare() does not finish on the
        // spot.
        TestHost.await(player::isPlayable);
        controls.getPlayImageView().performClick();
        // Host's part: the device renders the first frame.
        shadowOf(player.player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The playing state and the pause icon are only checked after the rendering-start info
        // event, which the shadow player sends only when the test asks it to.
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.adfit_selector_cover_pause, shadowOf(controls.getPlayImageView().getDrawable()).getCreatedFromResId());

        // Advancing the main looper by 3000 ms moves the shadow player's position to 3000 of 8000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        controls.onProgressChanged(player.getDuration(), player.getCurrentPosition());
        assertEquals(8000, controls.getSeekBar().getMax());
        assertEquals(3000, controls.getSeekBar().getProgress());
        // The text shows the remaining time: 8000 − 3000 = 5000 ms, which is shown as "0:05".
        assertEquals("0:05", controls.getTimeText().getText().toString());

        player.unmute();
        assertFalse(player.isMuted());
        // unmute() reaches the controls through the listener's onMute, which swaps the sound icon.
        assertEquals(R.drawable.adfit_btn_sound_on, shadowOf(controls.getSoundImageView().getDrawable()).getCreatedFromResId());
        controls.getPlayImageView().performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.adfit_selector_cover_play, shadowOf(controls.getPlayImageView().getDrawable()).getCreatedFromResId());
    }

    /** A player on screen, playing the 8 s clip. */
    private VideoPlayerView playing() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(8000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        VideoPlayerView player = new VideoPlayerView(activity);
        activity.setContentView(player);
        player.setDataSource(CLIP);
        player.prepare();
        TestHost.await(player::isPlayable);
        player.startPlayback();
        return player;
    }

    @Test
    public void videoSizeGivesTheTextureTheVideosAspect() throws Exception {
        VideoPlayerView player = playing();
        player.onVideoSizeChanged(player.player, 1280, 720);
        // For a 1280x720 video, the texture height is displayWidth * 720 / 1280 with integer
        // division. For example, a width of 1080 gives 607.
        assertEquals(player.getDisplayWidth() * 720 / 1280, player.textureView.getLayoutParams().height);
    }

    @Test
    public void fullVolumeComesBackAfterADuckAndATransientLoss() throws Exception {
        VideoPlayerView player = playing();
        player.unmute();
        // The volume is ducked first, and then a transient loss pauses playback. The gain that
        // follows must resume playback and bring back full volume (1f) on the shadow player, not
        // the ducked level.
        player.player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        player.player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        player.player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        assertEquals(1f, shadowOf(player.player).getLeftVolume(), 0f);
    }

    @Test
    public void listenerMayReleaseThePlayerWhenPlayFinishes() throws Exception {
        VideoPlayerView player = playing();
        player.setOnPlayListener(new VideoMediaPlayer.PlaybackListener() {
            @Override
            public void onPlayFinished() {
                // Releases the player from inside the completion callback, so the player must cope
                // with being released while it is dispatching.
                player.releasePlayer();
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onPlaying(boolean visible) {
            }

            @Override
            public void onMute(boolean mute) {
            }

            @Override
            public void onError() {
            }
        });
        // 9000 ms runs past the 8000 ms clip, so completion fires on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertEquals(VideoMediaPlayer.PlayerState.END, player.getState());
    }
}
