package com.kakao.adfit.ads.media.vast;

/**
 * One MediaFile entry. The parser builds these only for type video/mp4, in document order, with
 * the trimmed element text as the URL after &amp;, &lt; and &gt; are replaced.
 */
public class VastMediaFile {
    /**
     * The parser stores 0 for bitrate, width or height when that attribute is absent, so 0 means
     * not given.
     */
    private int bitrate;
    private String url;
    private int width;
    private int height;

    private VastMediaFile(VastMediaFileBuilder builder) {
        this.bitrate = builder.bitrate;
        this.width = builder.width;
        this.height = builder.height;
        this.url = builder.url;
    }

    /**
     * VastMediaFile 빌더 클래스
     * 
     * @see VastMediaFile
     */
    public static final class VastMediaFileBuilder {
        /**
         * Unset fields stay 0 or null, and build() checks nothing.
         */
        private int bitrate;
        private String url;
        private int width;
        private int height;

        /**
         * MediaFile Bitrate 설정
         * 
         * @param bitrate MediaFile의 비트 레이트
         * @return {@link VastMediaFile.VastMediaFileBuilder}
         */
        public VastMediaFileBuilder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        /**
         * MediaFile의 가로 길이 설정
         * 
         * @param width MediaFile의 가로 길이
         * @return {@link VastMediaFile.VastMediaFileBuilder}
         */
        public VastMediaFileBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * MediaFile의 세로 길이 설정
         * 
         * @param height MediaFile의 세로 길이
         * @return {@link VastMediaFile.VastMediaFileBuilder}
         */
        public VastMediaFileBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * MediaFile의 다운로드 URL 설정
         * 
         * @param url MediaFile의 다운로드 URL
         * @return {@link VastMediaFile.VastMediaFileBuilder}
         */
        public VastMediaFileBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * {@link VastMediaFile} 인스턴스 생성
         * 
         * @return {@link VastMediaFile}
         */
        public VastMediaFile build() {
            return new VastMediaFile(this);
        }
    }

    /**
     * Return the VastMediaFile's bitrate;
     * 
     * @return VastMediaFile's bitrate;
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * Return the VastMediaFile's height
     * 
     * @return VastMediaFile's height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Return the VastMediaFile's downloadable url
     * 
     * @return VastMediaFile's downloadable url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Return the VastMediaFile's width
     * 
     * @return VastMediaFile's width
     */
    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "VastMediaFile [britrate=" + bitrate + ", width=" + width + ", height=" + height + ",url=" + url + "]";
    }

}
