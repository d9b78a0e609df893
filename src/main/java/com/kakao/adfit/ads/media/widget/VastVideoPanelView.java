/*
 * Parses a VAST document, picks one of its media files for the inherited player, and sends the
 * document's tracking URLs as player states and progress ticks arrive. vastTrackings is a working
 * copy of the model's trackings. Start entries and entries fired by progress are removed once
 * sent, and the whole set is reloaded from the model on completion so a replay reports again.
 * autoStart is set by playOrResume(boolean), read when STATE_START sends the start trackings, and
 * cleared after every state change.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.kakao.adfit.ads.AdCommon;
import com.kakao.adfit.ads.AdHttpContext;
import com.kakao.adfit.ads.BuildConfig;
import com.kakao.adfit.ads.media.vast.Tracking;
import com.kakao.adfit.ads.media.vast.TrackingEventsType;
import com.kakao.adfit.ads.media.vast.VastMediaFile;
import com.kakao.adfit.ads.media.vast.VastModel;
import com.kakao.adfit.ads.media.vast.VastXmlParser;
import com.kakao.adfit.common.util.AndroidUtils;
import com.kakao.adfit.common.util.DebugUtil;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.Dips;
import com.kakao.adfit.common.util.StringUtils;
import com.kakao.adfit.common.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class VastVideoPanelView extends CommonVideoPanelView {
	private static final String LOGTAG = VastVideoPanelView.class.getSimpleName();
	VastModel vastModel;

	List<Tracking> vastTrackings = new ArrayList<Tracking>();

	private void debug(String msg) {
		AdCommon.debug(LOGTAG, msg);
	}

	public VastVideoPanelView(@NonNull Context context) {
		this(context, null);
	}

	public VastVideoPanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VastVideoPanelView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		vastTrackings.clear();
	}

	public void loadVastString(String vastString) {
		// Blank input returns early and leaves the previous model, trackings and source in place.
		if (StringUtils.isBlank(vastString)) {
			return;
		}
		VastXmlParser p = new VastXmlParser(vastString);
		vastModel = p.parse();
		vastTrackings.clear();
		List<Tracking> trackings = vastModel.getTrackings();
		if (trackings != null && trackings.size() > 0) {
			// Copied into the working list, so removing sent entries never changes the model's own
			// list, which completion reloads from.
			vastTrackings.addAll(trackings);
		}
		List<VastMediaFile> list = vastModel.getMediaFiles();
		if (list != null && !list.isEmpty()) {
			VastMediaFile file = list.get(0);
			VastMediaFile pickedFile = pickFile(list);
			if (pickedFile != null) {
				file = pickedFile;
				if (BuildConfig.DEBUG) {
					AdCommon.info("list count = " + list.size() + ", width =" + file.getWidth() + ", height = " + file.getHeight() + ", bitrate = " + file.getBitrate());
				}
			}
			if (file != null) {
				String url = file.getUrl();
				setDataSource(url);
				int width = file.getWidth();
				int height = file.getHeight();
				setMediaSize(width, height);
			}
		}
	}

	/**
	 * Scans once and keeps the best file so far. On Wi-Fi it prefers the width closest to the
	 * screen's shorter side in dp, then the larger area, then the higher bitrate. Otherwise it
	 * ignores screen width and prefers the smallest area, then the lower bitrate. Example: a
	 * shorter side of 360 dp and widths 320, 480 and 640 give distances of 40, 120 and 280, so on
	 * Wi-Fi the 320 file wins.
	 */
	private VastMediaFile pickFile(List<VastMediaFile> list) {
		boolean connected = DeviceUtils.isWifiConnected(getContext());
		int width = AndroidUtils.getScreenWidth(getContext());
		int height = AndroidUtils.getScreenHeight(getContext());
		// Taking the shorter side keeps the choice the same in either orientation.
		if (width > height) {
			width = height;
		}
		width = Dips.pixelsToIntDips(width, getContext());
		VastMediaFile pickedFile = null;
		for (VastMediaFile f : list) {
			if (pickedFile != null) {
				int s = f.getWidth() * f.getHeight();
				int b = f.getBitrate();
				int ps = pickedFile.getWidth() * pickedFile.getHeight();
				int pb = pickedFile.getBitrate();
				if (connected) {
					// 화면 너비에 가장 가까운 width 를 고른다.
					int w_diff = Math.abs(width - pickedFile.getWidth());
					int w_amount = Math.abs(width - f.getWidth());
					if (w_diff > w_amount) {
						pickedFile = f;
					} else if (w_diff == w_amount) {
						// 사이즈가 큰 것을 픽한다.
						if (s > ps) {
							pickedFile = f;
							// 사이즈가 같은 경우에는 비트레이트가 높은 것을 고른다.
						} else if (s == ps && pb < b) {
							pickedFile = f;
						}
					}
				} else {
					// 사이즈가 작고 비트레이트가 낮은 것을 고른다.
					if (s < ps) {
						pickedFile = f;
					} else if (s == ps && pb > b) {
						pickedFile = f;
					}
				}
			} else {
				pickedFile = f;
			}
		}
		return pickedFile;
	}

	@Override
	public void pause() {
		super.pause();
	}

	/**
	 * Marks are in the same milliseconds as duration. Event types not listed keep Long.MAX_VALUE
	 * and never fire here. Fired entries are removed, so each one is sent once per pass. An
	 * unknown duration (not above 0, as before preparing or after release) sends nothing.
	 */
	private void trackProgress(long duration, long progress) {
		if (duration <= 0) {
			return;
		}
		ArrayList<Tracking> sendTrackings = new ArrayList<Tracking>();
		for (Tracking tracking : vastTrackings) {
			TrackingEventsType type = tracking.getEvent();
			// Example for a duration of 20000: firstQuartile fires at 5000, midpoint at 10000,
			// thirdQuartile at 15000 and complete at 20000. thirtySeconds stays at 30000, so it
			// never fires for this ad, not even in the completion pass.
			long mark = Long.MAX_VALUE;
			if (type == TrackingEventsType.complete) {
				mark = duration;
			} else if (type == TrackingEventsType.firstQuartile) {
				mark = duration / 4;
			} else if (type == TrackingEventsType.midpoint) {
				mark = duration / 2;
			} else if (type == TrackingEventsType.thirdQuartile) {
				mark = duration * 3 / 4;
			} else if (type == TrackingEventsType.thirtySeconds) {
				mark = 30 * 1000;
			} else if (type == TrackingEventsType.progress) {
				String offset = tracking.getOffset().trim();
				if (StringUtils.isNotBlank(offset)) {
					if (offset.endsWith("%")) {
						try {

							// A percent offset scales the duration, so "25%" gives 0.25 and, for
							// 20000, a mark of 5000. A number that fails to parse leaves
							// Long.MAX_VALUE.
							String offsetNumberStr = offset.substring(0, offset.length() - 1);
							float f = Float.parseFloat(offsetNumberStr) / 100;
							mark = (long) (duration * f);
						} catch (Exception e) {
							if (BuildConfig.DEBUG) {
								AdCommon.error("Wrong tracking parameter");
							}
						}
					} else {
						// Any other non-blank offset is converted by TimeUtil from VAST time
						// format to milliseconds.
						mark = TimeUtil.convertVastTimeToMillis(offset);
					}
				}
			}
			if (progress >= mark) {
				sendTrackings.add(tracking);
			}
		}

		// Sending and removal wait until after the scan, since removing from vastTrackings while
		// iterating it would throw ConcurrentModificationException.
		for (Tracking t : sendTrackings) {
			sendTracking(t);
			vastTrackings.remove(t);
		}
	}

	// tracking
	private void sendTracking(Tracking t) {
		if (t == null) {
			return;
		}
		String url = t.getUrl();
		if (BuildConfig.DEBUG) {
			// Debug builds skip URLs that contain either listed host; release builds send every
			// URL.
			String[] blockKeywords = { "pubads.g.doubleclick.net", "video-ad-stats.googlesyndication.com" };
			for (String keyword : blockKeywords) {
				if (url.contains(keyword)) {
					return;
				}
			}
		}
		debug("sendTracking : " + t.getEvent().name() + ", " + t.getOffset() + " : " + url);
		DebugUtil.broadcastMsg(getContext(), "Vast Tracking type =" + t.getEvent().name() + ", value =" + t.getOffset());

		AdHttpContext.getInstance(getContext()).sendAsync(t.getUrl());
	}

	private void sendTrackingType(TrackingEventsType type) {
		sendTrackingType(type, false);
	}

	/**
	 * With once false the entries stay in the list and fire on every matching event. Every call in
	 * this class uses the one-argument form, so pause, resume, mute and unmute repeat each time.
	 */
	private void sendTrackingType(TrackingEventsType type, boolean once) {
		if (type == null) {
			return;
		}
		if (BuildConfig.DEBUG) {
		}
		ArrayList<Tracking> sendedTrackings = new ArrayList<Tracking>();
		for (Tracking tracking : vastTrackings) {
			if (tracking.getEvent() == type) {
				sendTracking(tracking);
				if (once) {
					sendedTrackings.add(tracking);
				}
			}
		}
		if (once && sendedTrackings.size() > 0) {
			vastTrackings.removeAll(sendedTrackings);
		}
	}

	private void sendStartTracking() {
		ArrayList<Tracking> sendedList = new ArrayList<Tracking>();
		for (Tracking tracking : vastTrackings) {
			if (tracking.getEvent() == TrackingEventsType.start) {
				sendedList.add(tracking);
			}
		}
		// Start entries are removed after sending, so another STATE_START sends nothing until
		// completion reloads the list.
		for (Tracking tracking : sendedList) {
			String url = tracking.getUrl();
			try {
				String type = "VIDEO_MANUAL_START";
				if (autoStart) {
					type = "VIDEO_AUTO_START";
				}
				// The [VX_START_TYPE] macro becomes VIDEO_AUTO_START when autoStart is set,
				// otherwise VIDEO_MANUAL_START.
				url = url.replace("[VX_START_TYPE]", type);
				AdHttpContext.getInstance(getContext()).sendAsync(url);
				DebugUtil.broadcastMsg(getContext(), "Vast Tracking start : auto =" + autoStart);
			} catch (Exception e) {
			}
		}
		vastTrackings.removeAll(sendedList);
	}

	boolean autoStart = false;

	public void playOrResume(boolean autoStart) {
		debug("playOrResume autoStart =  " + autoStart);
		// Stored before playback starts, so the start trackings can tell an automatic start from
		// one the user asked for.
		this.autoStart = autoStart;
		playOrResume();
	}

	@Override
	public void onPlayerStateChanged(int state) {
		super.onPlayerStateChanged(state);
		switch (state) {
		case STATE_START: // 재생 시작
			sendStartTracking();
			break;
		case STATE_COMPLETED: { // 재생 완료
			int totalDuration = commonMediaView.getDuration();
			// A pass with progress equal to duration fires complete and every unsent time-based
			// entry whose mark falls within the duration.
			trackProgress(totalDuration, totalDuration);
			// Reloaded from the model, so a replay after completion sends the start, quartile and
			// complete trackings again.
			vastTrackings.clear();
			List<Tracking> trackings = vastModel != null ? vastModel.getTrackings() : null;
			if (trackings != null) {
				vastTrackings.addAll(trackings);
			}
			break;
		}
		case STATE_ERROR: { // 오류
			if (vastModel != null) {
				String errorUrl = vastModel.getErrorUrl();
				if (StringUtils.isNotBlank(errorUrl)) {
					AdHttpContext.getInstance(getContext()).sendAsync(errorUrl);
				}
			}
			break;
		}
		case STATE_PAUSE: // 일시 정지
			sendTrackingType(TrackingEventsType.pause);
			break;
		case STATE_RESUME: // 재개
			sendTrackingType(TrackingEventsType.resume);
			break;
		}
		// Cleared after every state, so only the first state change after playOrResume(true) sees
		// the auto flag.
		autoStart = false;
	}

	@Override
	public void onMuteChanged(boolean isMute) {
		super.onMuteChanged(isMute);
	}

	@Override
	public void onProgressChanged(int duration, int progress) {
		super.onProgressChanged(duration, progress);
		trackProgress(duration, progress);
	}

	@Override
	public void onUserMute(boolean isMute) {
		super.onUserMute(isMute);
		// Only mute changes made by the user send mute or unmute trackings; onMuteChanged adds
		// none.
		if (isMute) {
			sendTrackingType(TrackingEventsType.mute);
		} else {
			sendTrackingType(TrackingEventsType.unmute);
		}
	}
}
