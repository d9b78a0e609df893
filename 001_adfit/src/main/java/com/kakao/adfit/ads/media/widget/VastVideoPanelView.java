/*
 * Plays a VAST video ad and reports its tracking events over HTTP. loadVastString parses the XML
 * into a model, copies the tracking list into vastTrackings, picks one media file and hands its
 * URL and size to the parent view. Player callbacks then drive reporting: start, pause, resume and
 * mute fire on state or user changes, and time-based events fire from progress updates. Time-based
 * and start entries are removed from the pending list once sent, and the list is refilled from the
 * model on completion so a replay reports again.
 */
package com.kakao.adfit.ads.media.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.kakao.adfit.ads.AdCommon;
import com.kakao.adfit.ads.AdHttpContext;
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

	/**
	 * Parsed model kept after loading so completion can restore the trackings and an error state
	 * can send its error URL.
	 */
	VastModel vastModel;
	/**
	 * Trackings not yet sent; sending a start or time-based entry removes it, while pause, resume,
	 * mute and unmute entries stay and fire on every change.
	 */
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

	/**
	 * 생성자
	 * @param context 컨텍스트
	 * @param attrs 속성
	 * @param defStyleAttr defStyle
	 */
	public VastVideoPanelView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		vastTrackings.clear();
	}

	/**
	 * A blank string leaves the previous model, trackings and source untouched. The first media
	 * file is the fallback when pickFile finds nothing, and the chosen file's size feeds
	 * setMediaSize, which ignores a zero or negative width or height.
	 */
	public void loadVastString(String vastString) {
		if (StringUtils.isBlank(vastString)) {
			return;
		}

		VastXmlParser parser = new VastXmlParser(vastString);
		vastModel = parser.parse();
		vastTrackings.clear();
		List<Tracking> trackings = vastModel.getTrackings();
		if (trackings != null && trackings.size() > 0) {
			vastTrackings.addAll(trackings);
		}

		List<VastMediaFile> list = vastModel.getMediaFiles();
		if (list != null && !list.isEmpty()) {
			VastMediaFile file = list.get(0);
			VastMediaFile find = pickFile(list);

			if (find != null) {
				file = find;
				AdCommon.info("list count = " + list.size() + ", width =" + file.getWidth() + ", height = " + file.getHeight() + ", bitrate = " + file.getBitrate());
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
	 * Keeps the first file and replaces it as each later one wins. On Wi-Fi the winner has the
	 * width nearest the screen's shorter side in dips, then the larger area, then the higher
	 * bitrate. Otherwise it has the smaller area, then the lower bitrate. Example on Wi-Fi with a
	 * 360 dip target: widths 320 and 400 are both 40 away, so the larger area wins.
	 */
	private VastMediaFile pickFile(List<VastMediaFile> list) {
		boolean isConnected = DeviceUtils.isWifiConnected(getContext());

		VastMediaFile find = null;
		int screenWidth = AndroidUtils.getScreenWidth(getContext());
		int screenHeight = AndroidUtils.getScreenHeight(getContext());

		// The shorter screen side is the target, so portrait and landscape give the same choice.
		if (screenWidth > screenHeight) {
			screenWidth = screenHeight;
		}

		screenWidth = Dips.pixelsToIntDips(screenWidth, getContext());
		for (VastMediaFile v : list) {
			if (find == null) {
				find = v;
				continue;
			}

			int value = v.getWidth() * v.getHeight();
			int bitrate = v.getBitrate();

			int findValue = find.getWidth() * find.getHeight();
			int findBitrate = find.getBitrate();

			if (isConnected) { // wifi 이면 큰거
				int distance = Math.abs(screenWidth - find.getWidth());
				int cur = Math.abs(screenWidth - v.getWidth());

				if (distance > cur) {
					find = v;
				} else if (distance == cur) {
					if (value > findValue) {
						find = v;
					} else if (value == findValue) {
						if (findBitrate < bitrate) {
							find = v;
						}
					}
				}
			} else {
				if (value < findValue) {
					find = v;
				} else if (value == findValue) {
					if (findBitrate > bitrate) {
						find = v;
					}
				}
			}
		}

		return find;
	}

	@Override
	public void pause() {
		super.pause();
	}

	/**
	 * Turns each event into a millisecond offset and sends every tracking whose offset has been
	 * reached. Example with a 20000 ms duration: firstQuartile is 5000, midpoint 10000,
	 * thirdQuartile 15000, and a progress offset of "25%" is 5000. An unlisted type, or a
	 * percentage that fails to parse, keeps Long.MAX_VALUE and never fires.
	 */
	private void trackProgress(long durationMilis, long elapsedTime) {
		ArrayList<Tracking> sendTrackings = new ArrayList<Tracking>();

		for (Tracking t : vastTrackings) {
			TrackingEventsType type = t.getEvent();
			long offsetTime = Long.MAX_VALUE;
			if (type == TrackingEventsType.complete) {
				offsetTime = durationMilis;
			} else if (type == TrackingEventsType.firstQuartile) {
				offsetTime = durationMilis / 4;
			} else if (type == TrackingEventsType.midpoint) {
				offsetTime = durationMilis / 2;
			} else if (type == TrackingEventsType.thirdQuartile) {
				offsetTime = durationMilis * 3 / 4;
			} else if (type == TrackingEventsType.thirtySeconds) {
				// Fixed at 30 seconds whatever the duration, so a shorter video never reaches it
				// before completion.
				offsetTime = 30000;
			} else if (type == TrackingEventsType.progress) {
				String offsetString = t.getOffset().trim();
				if (StringUtils.isNotBlank(offsetString)) {
					if (offsetString.endsWith("%")) {
						try {
							String number = offsetString.substring(0, offsetString.length() - 1);
							float fraction = Float.parseFloat(number) / 100.0f;
							offsetTime = (long)(durationMilis * fraction);
						} catch (Exception e) {
						
						}
					} else {
						offsetTime = TimeUtil.convertVastTimeToMillis(offsetString);
					}
				}
			}

			if (elapsedTime >= offsetTime) {
				sendTrackings.add(t);
			}
		}

		// Sending and removing happen after the scan, because removing from vastTrackings inside
		// its own for-each loop would throw ConcurrentModificationException.
		for (Tracking t : sendTrackings) {
			sendTracking(t);
			vastTrackings.remove(t);
		}
	}

	private void sendTracking(Tracking t) {
		if (t == null) {
			return;
		}
		String url = t.getUrl();
		debug("sendTracking : " + t.getEvent().name() + ", " + t.getOffset() + " : " + url);
		DebugUtil.broadcastMsg(getContext(), "Vast Tracking type =" + t.getEvent().name() + ", value =" + t.getOffset());
		AdHttpContext.getInstance(getContext()).sendAsync(t.getUrl());
	}

	private void sendTrackingType(TrackingEventsType type) {
		sendTrackingType(type, false);
	}

	/**
	 * With once set, matching entries are collected and removed after the loop for the same
	 * reason; the one-argument form passes false, so the entries stay and fire again next time.
	 */
	private void sendTrackingType(TrackingEventsType type, boolean once) {
		if (type == null) {
			return;
		}

		ArrayList<Tracking> list = new ArrayList<Tracking>();

		for (Tracking t : vastTrackings) {
			if (t.getEvent() == type) {
				sendTracking(t);
				if (once) {
					list.add(t);
				}
			}
		}

		if (once) {
			if (list.size() > 0) {
				vastTrackings.removeAll(list);
			}
		}
	}

	/**
	 * Each start URL gets its [VX_START_TYPE] macro replaced by the auto or manual start value,
	 * depending on autoStart. A failure on one URL is swallowed so the rest still go out, and
	 * every start entry is removed either way.
	 */
	private void sendStartTracking() {
		ArrayList<Tracking> list = new ArrayList<Tracking>();

		for (Tracking t : vastTrackings) {
			if (t.getEvent() == TrackingEventsType.start) {
				list.add(t);
			}
		}

		for (Tracking t : list) {
			String url = t.getUrl();
			try {
				String param = "VIDEO_MANUAL_START";
				if (autoStart) {
					param = "VIDEO_AUTO_START";
				}

				url = url.replace("[VX_START_TYPE]", param);
				AdHttpContext.getInstance(getContext()).sendAsync(url);
				DebugUtil.broadcastMsg(getContext(), "Vast Tracking start : auto =" + autoStart);
			} catch (Exception ignore) {

			}
		}

		vastTrackings.removeAll(list);
	}

	boolean autoStart = false;
	/**
	 * Sets the flag that the next state change reads, so a start triggered by this call is
	 * reported as automatic.
	 */
	public void playOrResume(boolean autoStart) {
		debug("playOrResume autoStart =  " + autoStart);
		this.autoStart = autoStart;
		playOrResume();
	}

	@Override
	public void onPlayerStateChanged(int state) {
		super.onPlayerStateChanged(state);
		switch (state) {
			case STATE_START:
				sendStartTracking();
				break;
			case STATE_PAUSE:
				sendTrackingType(TrackingEventsType.pause);
				break;
			case STATE_RESUME:
				sendTrackingType(TrackingEventsType.resume);
				break;
			case STATE_COMPLETED:
				// Passing the duration as elapsed time fires every remaining entry whose offset is
				// at most the duration, including complete. Then the pending list is rebuilt from
				// the model for a replay.
				int duration = commonMediaView.getDuration();
				trackProgress(duration, duration);
				
				vastTrackings.clear();
				if (vastModel != null && vastModel.getTrackings() != null) {
					vastTrackings.addAll(vastModel.getTrackings());
				}
				break;
			case STATE_ERROR:
				if (vastModel != null) {
					String errorUrl = vastModel.getErrorUrl();
					if (StringUtils.isNotBlank(errorUrl)) {
						AdHttpContext.getInstance(getContext()).sendAsync(errorUrl);
					}
				}
				break;
		}
		
		autoStart = false; // autoStart 는 다음 상태 변경 한 번에만 적용
	}

	@Override
	public void onMuteChanged(boolean mute) {
		super.onMuteChanged(mute);
	}

	/**
	 * Each progress update rechecks every pending time-based tracking against the current
	 * position.
	 */
	@Override
	public void onProgressChanged(int duration, int progress) {
		super.onProgressChanged(duration, progress);
		trackProgress(duration, progress);
	}

	/**
	 * The parent performs the mute or unmute, then the matching tracking is sent; these entries
	 * are never removed.
	 */
	@Override
	public void onUserMute(boolean isMute) {
		super.onUserMute(isMute);
		if (isMute) {
			sendTrackingType(TrackingEventsType.mute);
		} else {
			sendTrackingType(TrackingEventsType.unmute);
		}
	}
}
