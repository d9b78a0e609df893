/*
 * Plays a VAST video ad. It parses a VAST XML string, picks one media file for the device and
 * fires the ad's tracking URLs as playback moves on. It works through the MediaObserver callbacks
 * it inherits: state changes fire start, pause, resume, complete and error trackings, progress
 * ticks fire the time-based ones, and user sound toggles fire mute and unmute. trackingEvents is a
 * working copy of the ad's trackings. Position-based and start entries are removed once sent, and
 * the list is refilled after completion so a replay fires them again. Call loadVastString before
 * playOrResume.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.kakao.adfit.ads.AdConfig;
import com.kakao.adfit.ads.AdTracker;
import com.kakao.adfit.ads.media.vast.VastAd;
import com.kakao.adfit.ads.media.vast.VastEventType;
import com.kakao.adfit.ads.media.vast.VastMediaFile;
import com.kakao.adfit.ads.media.vast.VastTracking;
import com.kakao.adfit.ads.media.vast.VastXmlParser;
import com.kakao.adfit.common.util.DensityUtils;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.ScreenUtils;
import com.kakao.adfit.common.util.StringUtils;
import com.kakao.adfit.common.util.TimeUtils;
import com.kakao.adfit.common.util.TrackingLogger;

import java.util.ArrayList;
import java.util.List;

public class VastVideoView extends VideoControlView {
    private static final String TAG = VastVideoView.class.getSimpleName();
    private void log(String msg) {
        AdConfig.log(TAG, msg);
    }

    /**
     * Null until loadVastString parses a non-empty string.
     */
    VastAd vastModel;
    List<VastTracking> trackingEvents = new ArrayList<>();

    public VastVideoView(@NonNull Context context) {
        this(context, null);
    }

    public VastVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VastVideoView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        trackingEvents.clear();
    }

    public void loadVastString(String vastString) {
        // Null or empty input keeps the previous ad and its trackings.
        if(StringUtils.isEmpty(vastString)) return;

        VastXmlParser parser = new VastXmlParser(vastString);
        vastModel = parser.parse();

        // Trackings from a new ad replace the old list rather than adding to it.
        trackingEvents.clear();
        List<VastTracking> tempTrackingList = vastModel.getTrackings();
        if (tempTrackingList != null && tempTrackingList.size() > 0) {
            trackingEvents.addAll(tempTrackingList);
        }

        List<VastMediaFile> tempMediaList = vastModel.getMediaFiles();
        if (tempMediaList != null && !tempMediaList.isEmpty()) {

            // 첫 번째 파일을 기본으로 하고, 더 적합한 파일이 있으면 그 파일을 사용
            VastMediaFile bestMediaFile = tempMediaList.get(0);
            VastMediaFile selectedMedia = selectBestMediaFile(tempMediaList);
            if (selectedMedia != null)  bestMediaFile = selectedMedia;

            if (bestMediaFile != null) {
                // setMediaSize ignores a width or height of zero or less, so such a file keeps the
                // previous layout height.
                setDataSource(bestMediaFile.getUrl());
                setMediaSize(bestMediaFile.getWidth(), bestMediaFile.getHeight());
            }
        }
    }

    /**
     * The first file is the starting choice. On phones the smallest pixel area wins, and a tie
     * goes to the lower bitrate; for example, 640x360 (230400 px) beats 1280x720. On tablets the
     * width closest to the screen's shorter side in dp wins, and ties go to the larger area, then
     * the higher bitrate. For example, with 800 dp, widths 640 and 1280 differ by 160 and 480, so
     * 640 wins.
     */
    private VastMediaFile selectBestMediaFile(List<VastMediaFile> mediaFiles) {
        VastMediaFile selected = null;

        boolean isTablet = DeviceUtils.isTablet(getContext());
        int deviceScreenWidth = ScreenUtils.getScreenWidth(getContext());
        int deviceScreenHeight = ScreenUtils.getScreenHeight(getContext());
        // Using the shorter side makes the choice the same in portrait and landscape.
        deviceScreenWidth = deviceScreenWidth > deviceScreenHeight ? deviceScreenHeight : deviceScreenWidth; // 화면의 짧은 쪽을 너비로 사용
        int deviceSccreenWidthDp = DensityUtils.pxToDp(deviceScreenWidth, getContext());

        for (VastMediaFile mediaFile : mediaFiles) {
            if (selected == null) {
                selected = mediaFile;
                continue;
            }

            int mediaSize = mediaFile.getWidth() * mediaFile.getHeight();
            int mediaBitrate = mediaFile.getBitrate();

            int currentSize = selected.getWidth() * selected.getHeight();
            int currentBitrate = selected.getBitrate();

            if (!isTablet) {
                // 폰은 해상도 작은 파일 우선, 동일 해상도인 경우 비트레이트 작은 것을 우선
                if (mediaSize < currentSize) {
                    selected = mediaFile;
                } else if (mediaSize == currentSize) {
                    if (currentBitrate > mediaBitrate) {
                        selected = mediaFile;
                    }
                }
            } else {
                // 기기 스크린 너비와 차이가 적은 것 우선
                int mediaFileDiff = Math.abs(deviceSccreenWidthDp - mediaFile.getWidth());
                int currentFileDiff = Math.abs(deviceSccreenWidthDp - selected.getWidth());
                if (currentFileDiff > mediaFileDiff) { // 기기 너비와 가장 가까운 것 우선
                    selected = mediaFile;
                } else if (currentFileDiff == mediaFileDiff) {
                    if (mediaSize > currentSize) { // 해상도가 큰 것 우선
                        selected = mediaFile;
                    } else if (mediaSize == currentSize) {
                        if (currentBitrate < mediaBitrate) { // 비트레이트 높은 것 우선
                            selected = mediaFile;
                        }
                    }
                }
            }
        }

        return selected;
    }

    @Override
    public void pause() {
        super.pause();
    }

    /**
     * Each tracking gets a target position in ms, and the ones whose target is at or before
     * position are sent and removed, so each fires once. For example, with duration 20000 and
     * position 5000, firstQuartile (5000) fires and midpoint (10000) waits. Types not handled here
     * keep Long.MAX_VALUE and never fire.
     */
    private void trackProgress(long duration, long position) {
        List<VastTracking> sendTracks = new ArrayList<>();
        for (VastTracking event : trackingEvents) {
            VastEventType eventType = event.getEventType();

            long targetPosition = Long.MAX_VALUE;
            if (eventType == VastEventType.complete) {
                // Fires at the last tick or through the completion path, which calls this with
                // position equal to duration.
                targetPosition = duration;
            } else if (eventType == VastEventType.firstQuartile) {
                targetPosition = duration / 4;
            } else if (eventType == VastEventType.midpoint) {
                targetPosition = duration / 2;
            } else if (eventType == VastEventType.thirdQuartile) {
                targetPosition = duration * 3 / 4;
            } else if (eventType == VastEventType.thirtySeconds) {
                long SEC = 30 * 1000;
                // An absolute 30000 ms, whatever the duration, so it never fires for a video
                // shorter than 30 seconds.
                targetPosition = SEC;
            } else if (eventType == VastEventType.progress) {
                // A value such as "25%" of 20000 ms gives 5000. A percent value that fails to
                // parse keeps Long.MAX_VALUE and never fires. Any other value goes to
                // TimeUtils.parseTime.
                String value = event.getValue().trim();
                if (StringUtils.isNotEmpty(value)) {
                    if (value.endsWith("%")) {
                        try {
                            value = value.substring(0, value.length() - 1);
                            float percent = Float.parseFloat(value);
                            float progressTime = duration * (percent / 100);
                            targetPosition = (long) progressTime;
                        } catch (Exception e) {
                            // 잘못된 값이면 전송하지 않음
                        }
                    } else {
                        long targetTime = TimeUtils.parseTime(value);
                        targetPosition = targetTime;
                    }
                }
            }

            if (position >= targetPosition) {
                sendTracks.add(event);
            }
        }
        // Sending and removing after the loop avoids changing trackingEvents while iterating over
        // it, which would throw ConcurrentModificationException.
        for (VastTracking vast : sendTracks) {
            sendTracking(vast);
            trackingEvents.remove(vast);
        }
    }

    /**
     * Logs the event and passes its URL to AdTracker; removing the entry from the list is left to
     * the caller.
     */
    private void sendTracking(VastTracking vastTracking) {
        if (vastTracking == null) return;

        String trackingUrlString = vastTracking.getUrl();
        log("sendTracking : " + vastTracking.getEventType().name() + ", " + vastTracking.getValue() + " : " + trackingUrlString);
        TrackingLogger.log(getContext(), "Vast Tracking type =" + vastTracking.getEventType().name() + ", value =" + vastTracking.getValue());

        AdTracker.getInstance(getContext()).track(vastTracking.getUrl());
    }

    private void trackEvent(VastEventType eventType) {
        trackEvent(eventType, false);
    }

    /**
     * Sends every tracking of the given type. With isTrackOne false, the only form used in this
     * class, entries stay in the list, so pause, resume, mute and unmute fire each time they
     * happen.
     */
    private void trackEvent(VastEventType eventType, boolean isTrackOne) {
        if (eventType == null) return;
        List<VastTracking> removeTrackings = new ArrayList<>();

        for (VastTracking track : trackingEvents) {
            if (track.getEventType() == eventType) {
                sendTracking(track);

                // isTrackOne이면 전송한 트래킹을 목록에서 제거
                if (isTrackOne) {
                    removeTrackings.add(track);
                }
            }
        }

        if (isTrackOne && removeTrackings.size() > 0) {
            trackingEvents.removeAll(removeTrackings);
        }
    }

    /**
     * Start URLs have the [VX_START_TYPE] macro replaced with an auto or manual value, chosen by
     * autoStart. All start entries are removed afterwards, even one whose send threw, so start
     * fires once until completion refills the list.
     */
    private void sendStartTracking() {
        List<VastTracking> sendTracks = new ArrayList<>();
        for (VastTracking vast:trackingEvents) {
            if (vast.getEventType() == VastEventType.start) {
                sendTracks.add(vast);
            }
        }

        for (VastTracking vast:sendTracks) {
            String url = vast.getUrl();
            try {
                String startTypeValue = "[VX_START_TYPE]";
                String startTypeValueValue = "VIDEO_MANUAL_START";
                if (autoStart) startTypeValueValue = "VIDEO_AUTO_START";
                url = url.replace(startTypeValue, startTypeValueValue);

                AdTracker.getInstance(getContext()).track(url);

                TrackingLogger.log(getContext(), "Vast Tracking start : auto =" + autoStart);
            } catch (Exception e) {
            }
        }
        trackingEvents.removeAll(sendTracks);
    }

    /**
     * Set by playOrResume(boolean) and cleared on the next state change, so it affects only the
     * start dispatched right after that call.
     */
    boolean autoStart = false;

    public void playOrResume(boolean autoStart) {
        log("playOrResume autoStart =  "+ autoStart);
        this.autoStart = autoStart;
        playOrResume();
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // The super call updates the panel and cover image before any tracking is sent.
        super.onPlayerStateChanged(playerState);
        switch (playerState) {
            // handle vast tracking event
            case STATE_START: // playing
                sendStartTracking(); // "start" tracking, autoPlay or userPlay
                break;
            case STATE_PAUSE: // paused
                trackEvent(VastEventType.pause);
                break;
            case STATE_RESUME: // resumed
                trackEvent(VastEventType.resume);
                break;
            case STATE_COMPLETED: // finished
                // Position equal to duration sends any remaining quarter, complete and percent
                // trackings. The list is then rebuilt from the model for a possible replay.
                int duration = videoView.getDuration();
                trackProgress(duration, duration);
                trackingEvents.clear();

                // 재생 완료 후 트래킹 목록을 다시 채움
                List<VastTracking> trackings = vastModel != null ? vastModel.getTrackings() : null;
                if (trackings != null) {
                    trackingEvents.addAll(trackings);
                }
                break;
            case STATE_ERROR: // error
                // The ad's error URL is sent on every STATE_ERROR, if the ad has one.
                if (vastModel != null) {
                    String errorUrl = vastModel.getErrorUrl();
                    if (StringUtils.isNotEmpty(errorUrl)) {
                        AdTracker.getInstance(getContext()).track(errorUrl);
                    }
                }
                break;
        }

        if (autoStart) autoStart = false; // 상태가 바뀌면 자동 시작 여부 초기화
    }

    @Override
    public void onMuteChanged(boolean isMute) {
        super.onMuteChanged(isMute);

    }

    @Override
    public void onProgressChanged(int duration, int current) {
        super.onProgressChanged(duration, current);
        // Runs after the panel has been updated with the same values.
        trackProgress(duration, current);
    }

    @Override
    public void onUserMute(boolean isMute) {
        super.onUserMute(isMute);

        // Reached from the sound button, so programmatic mute() and unmute() calls send no mute
        // trackings.
        if (isMute) {
            trackEvent(VastEventType.mute);
        } else {
            trackEvent(VastEventType.unmute);
        }
    }
}
