/*
 * Shows one image or video ad on top of VastVideoPanelView and keeps its controls in step with the
 * player. The media type decides which loader may run: loadImageResource works only for TYPE_IMAGE
 * and loadVastString only for TYPE_VIDEO. Each player state change first clears the loading
 * indicator, then sets which of the seek bar, play button, sound button and time text are shown.
 * The view is always its own click listener. In image mode a tap goes to the caller's listener. In
 * video mode a tap shows the play button and time text, and hideHandler hides them again after
 * HIDE_DELAY_MS if the video is still playing.
 */
package com.kakao.adfit.ads.media;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kakao.adfit.ads.AdLoader;
import com.kakao.adfit.ads.AdLog;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.ads.media.widget.VastVideoPanelView;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * MediaAdView 동영상 및 이미지 광고를 재생할 수 있는 뷰입니다.
 */

public class MediaAdView extends VastVideoPanelView implements View.OnClickListener {

    /**
     * setMediaType never stores TYPE_NONE, because its switch accepts only TYPE_IMAGE and
     * TYPE_VIDEO, so the type set through it is always one of those two.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    Context context;

    /**
     * Defaults to image, so a video view must call setMediaType(TYPE_VIDEO) before loadVastString,
     * or the VAST is rejected with an "Invalid Type" log.
     */
    int mediaType = TYPE_IMAGE;

    private static final int MSG_HIDE_PLAY_BUTTON = 0;
    private static final int MSG_HIDE_TIME_TEXT = 1;

    /**
     * One delay serves both hide messages: controls shown by a tap disappear 5 seconds after the
     * latest tap.
     */
    private static final long HIDE_DELAY_MS = 5 * 1000;
    private View.OnClickListener clickListener;

    public MediaAdView(@NonNull Context context) {
        this(context, null);
    }

    public MediaAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // This calls the superclass method directly because this class overrides
        // setOnClickListener to store the caller's listener instead of installing it, so this view
        // stays the real handler and can route taps by media type.
        super.setOnClickListener(this);
    }
    
    /**
     * View가 화면에 포함되었을 때 호출됩니다.
     */
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    }
    
    /**
     * View가 화면에서 제외되었을 때 호출됩니다.
     * 동영상 타입이면 일시정지합니다.
     */
    @Override
    public void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
        // Only video has playback to stop; an image ad is left as it is when detached.
        if(mediaType == TYPE_VIDEO){
        	pause();
        }
    }
        
    /**
     * @param mediaType 미디어 타입을 지정합니다. {@link MediaAdView#TYPE_IMAGE} {@link MediaAdView#TYPE_VIDEO}
     */
    public void setMediaType(int mediaType) {
    	// Any other value keeps the previous type, yet the log below still prints the requested
    	// value: setMediaType(0) logs 0 while the type stays 1.
    	switch(mediaType){
    	case TYPE_IMAGE:
    	case TYPE_VIDEO:
    		this.mediaType = mediaType;
    		break;
    		default:
    			//do nothing.
    			break;
    	}
    	AdLog.log("MediaAdView","setMediaType - "+mediaType);
    }

    /**
     * @return 현재 미디어 타입을 리턴합니다.
     */
    public int getMediaType() {
        return mediaType;
    }

    /**
     * 이미지 타입인 경우 사용합니다. 이미지 URL 입력하여 주세요.
     */
    public void loadImageResource(String imageUrl) {
        // Image loading is refused for video ads, so the main image view is never overwritten by a
        // poster request.
        if(mediaType != TYPE_IMAGE){
        	AdLog.logError("Invalid Type");
        	return;
        }
        
        AdLoader instance = AdLoader.getInstance(getContext());
        ImageLoader imageLoader = instance.getImageLoader();
        // The reload icon goes in as errorRes, shown when the load fails; placeholderRes 0 leaves
        // the image unchanged while it loads.
        ImageLoader.ImageListener listener = createImageListener(getMainImageView(), 0, R.drawable.adfit_inapp_error_icon_reload);
        imageLoader.get(imageUrl, listener);
    }

    /**
     * With Volley's ImageLoader, onResponse can arrive first with a null bitmap while the request
     * is still running and again with the bitmap; a zero resource id in either branch means that
     * image is not changed.
     */
    private ImageLoader.ImageListener createImageListener(final ImageView imageView, final int placeholderRes, final int errorRes) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    imageView.setImageBitmap(response.getBitmap());
                } else if (placeholderRes != 0) {
                    imageView.setImageResource(placeholderRes);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorRes != 0) {
                    imageView.setImageResource(errorRes);
                }
            }
        };
    }

    /**
     * 동영상 타입인 경우 미리 준비해야 합니다. 미디어 플레이어를 프리페어 시킵니다.
     */
    @Override
    public void prepareAsync() {
        //로딩창을 보여줍니다.
        showLoading(true);
        // The loading indicator shown here stays up until the next player state callback, which
        // always clears it.
        super.prepareAsync();
    }
    
    /**
     * VAST의 동영상을 로드합니다.
     * @param vastString
     */
    @Override
    public void loadVastString(String vastString) {
		if(mediaType != TYPE_VIDEO){
        	AdLog.logError("Invalid Type");
        	return;
        }
		super.loadVastString(vastString);
	}
    
    /**
     * 플레이어 상태에 따라 컨트롤 표시를 변경합니다.
     * @param what
     */
	@Override
	public void onPlayerStateChanged(int what) {
		// showLoading(false) runs for every state, including ones this switch does not handle,
		// such as idle or released.
		super.onPlayerStateChanged(what);
		showLoading(false);
		
		AdLog.log("MediaAdView","onPlayerStateChanged : "+what);
		
		switch (what) {
		case NativeAdListener.STATE_INITIALIZED:
			showSeekBar(false);
			showPlayButton(false);
			showSoundButton(false);
			showTimeText(false);
			break;
		case NativeAdListener.STATE_PREPARED:
			//플레이어가 준비되었으나 플레이 하지 않은 상태
			showAllPanel();
			showSoundButton(false);
			break;
		case NativeAdListener.STATE_START:
		case NativeAdListener.STATE_RESUME:
			//플레이 중인 상태.
			showPlayButton(false);
			showSoundButton(true);
			// This only shows the time text and starts its hide timer while isPlaying() is true at
			// this moment.
			scheduleHideTimeText();
			showSeekBar(true);
			break;
		case NativeAdListener.STATE_PAUSE:
			//일시정지된 상태.
			showPlayButton(true);
			showSoundButton(false);
			showTimeText(true);
			break;
		case NativeAdListener.STATE_COMPLETED:
			showPlayButton(true);
			showSoundButton(false);
			showTimeText(true);
			showSeekBar(false);
			break;
		case NativeAdListener.STATE_ERROR:
			showPlayButton(false);
			showSoundButton(false);
			showTimeText(false);
			showSeekBar(false);
			break;
		}
	}

	/**
	 * 등록된 클릭 리스너는 이미지 타입일 때만 호출됩니다.
	 */
	@Override
    public void setOnClickListener(View.OnClickListener l) {
        // The superclass is not called, so the stored listener is reached only through onClick and
        // only when the type is TYPE_IMAGE; passing null just stops image taps from being
        // forwarded.
        this.clickListener = l;
    }

    /**
     * 이미지 타입이면 클릭 리스너에 전달하고, 동영상 타입이면 컨트롤을 잠시 보여줍니다.
     */
    @Override
    public void onClick(View v) {
    	AdLog.log("MediaAdView", "onClick : " + v.getId());
        if (mediaType == TYPE_IMAGE) {
            if (clickListener != null) clickListener.onClick(v);
        } else {
            //5초 후 다시 숨깁니다.
            scheduleHidePlayButton();
            scheduleHideTimeText();
        }
    }

    /**
     * A pending hide message is removed before a new one is queued, so repeated taps restart the 5
     * second countdown instead of letting an earlier message hide the text too soon.
     */
    private void scheduleHideTimeText() {
        if (isPlaying()) {
            showTimeText(true);

            hideHandler.removeMessages(MSG_HIDE_TIME_TEXT);
            hideHandler.sendEmptyMessageDelayed(MSG_HIDE_TIME_TEXT, HIDE_DELAY_MS);
        }
    }

    private void scheduleHidePlayButton() {
    	if (isPlaying()) {
            showPlayButton(true);

            hideHandler.removeMessages(MSG_HIDE_PLAY_BUTTON);
            hideHandler.sendEmptyMessageDelayed(MSG_HIDE_PLAY_BUTTON, HIDE_DELAY_MS);
        }
    }

    /**
     * Each message checks isPlaying() again when it arrives. If playback paused during the delay,
     * the controls that the pause state showed stay visible.
     */
    Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_PLAY_BUTTON:
                    if (isPlaying()) {
                        showPlayButton(false);
                    }
                    break;
                case MSG_HIDE_TIME_TEXT:
                    if (isPlaying()) {
                        showTimeText(false);
                    }
                    break;
            }
        }
    };

    
    /**
     * Walks the whole subtree. A child ViewGroup is handled by its own recursive call, which marks
     * that group itself, so the code after continue covers only leaf views. The accessibility flag
     * is set only on API 16 and up, while focusability is cleared on every version.
     */
    private static void hideFromAccessibility(ViewGroup root) {
    	if (root == null) return;
    	
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	//접근성이 자동화되는 것을 방지.
    		//Ensures that this view is not important for accessibility
        	root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    	}
        root.setFocusable(false);
        
        for (int i = 0; i < root.getChildCount(); i++) {
            final View view = root.getChildAt(i);
            if (view instanceof ViewGroup) {
                hideFromAccessibility((ViewGroup) view);
                continue;
            }
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            	//접근성이 자동화되는 것을 방지.
	    		//Ensures that this view is not important for accessibility
	        	view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        	}
            view.setFocusable(false);
        }
    }
}
