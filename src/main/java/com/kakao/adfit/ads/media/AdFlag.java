package com.kakao.adfit.ads.media;

/**
 * AdFlag.java
 * 광고모델에 대한 설정값을 가진다
 */
public class AdFlag {

    /**
     * None flag
     */
    public static final int FLAG_NONE = 1 << 0;
    /**
     * 광고영상이 준비되면 자동으로 플레이한다
     */
    public static final int FLAG_AUTOPLAY = 1 << 1;

    /**
     * 와이파이접속인 경우에 자동으로 광고영상을 플레이한다
     */
    public static final int FLAG_WIFI_AUTOPLAY = 1 << 2;

    /**
     * 광고영상 플레이가 완료되면 화면을 초기화한다
     */
    public static final int FLAG_HIDE_WHEN_COMPLETED = 1 << 3;

    /**
     * FLAG_NONE is the bit value 1, not 0, so it is tested like any other flag.
     */
    int flag;

    public AdFlag(int flag) {
        this.flag = flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void addFlag(int newFlag) {
        flag |= newFlag;
    }

    /**
     * True only when every bit of the mask is set; a mask of 0 always yields true.
     */
    public boolean isFlagOn(int flag) {
        return (this.flag & flag) == flag;
    }
}
