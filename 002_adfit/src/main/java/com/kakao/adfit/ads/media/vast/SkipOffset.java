package com.kakao.adfit.ads.media.vast;

/**
 * SkipOffset Tag Class
 */
public class SkipOffset {
    private int type;
    /**
     * A percentage value holds only the number, because the parser drops the trailing character. A
     * time value holds the raw attribute text.
     */
    private String value;

    /**
     * TYPE_PERCENT is 0, the default for an unset int, so a builder that never calls setType gives
     * a percentage offset.
     */
    public static final int TYPE_PERCENT = 0;
    public static final int TYPE_TIME = 1;

    private SkipOffset(SkipOffsetBuilder builder) {
        this.type = builder.type;
        this.value = builder.value;
    }

    /**
     * SkipOffset Builder Class
     * 
     * @see SkipOffset
     */
    public static final class SkipOffsetBuilder {
        private int type;
        private String value;

        /**
         * 값의 종류 설정
         * 
         * @param type 값의 종류
         * @return {@link SkipOffset.SkipOffsetBuilder} 
         */
        public SkipOffsetBuilder setType(int type) {
            this.type = type;
            return this;
        }

        /**
         * SkipOffset 값 설정
         * 
         * @param value SkipOffset 값
         * @return {@link SkipOffset.SkipOffsetBuilder}
         */
        public SkipOffsetBuilder setValue(String value) {
            this.value = value;
            return this;
        }

        /**
         * SkipOffset 인스턴스 생성
         * 
         * @return {@link SkipOffset}
         */
        public SkipOffset build() {
            return new SkipOffset(this);
        }
    }

    /**
     * Return the SkipOffset's value type
     * 
     * @return SkipOffset's value type
     */
    public int getType() {
        return type;
    }

    /**
     * Return the SkipOffset's value
     * 
     * @return SkipOffset's value
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        String unit = "";
        if (type == TYPE_PERCENT)
            unit = "%";
        // A percentage value is stored without its sign, so "50" prints as "SkipOffset [offset
        // =50%]". A time value prints as stored.
        return "SkipOffset [offset =" + value + unit + "]";
    }
}
