/*
 * Holds one VAST skip offset as a format flag plus the raw offset text, built through the nested
 * Builder. VastModel.getSkipOffsetTime reads both to turn it into seconds.
 */
package com.kakao.adfit.ads.media.vast;

public class SkipOffset {

    public static final int FORMAT_PERCENTAGE = 0;
    public static final int FORMAT_TIME = 1;
    private int format;
    private String offset;

    private SkipOffset(Builder builder) {
        this.format = builder.format;
        this.offset = builder.offset;
    }

    /**
     * Builder to build {@link SkipOffset}.
     */
    public static final class Builder {
        /**
         * Defaults to 0, which is FORMAT_PERCENTAGE, when Builder.format is never called.
         */
        private int format;
        private String offset;

        public Builder format(int format) {
            this.format = format;
            return this;
        }

        public Builder offset(String offset) {
            this.offset = offset;
            return this;
        }

        public SkipOffset build() {
            return new SkipOffset(this);
        }
    }

    public int getFormat() {
        return format;
    }

    public String getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        // Only the percentage format gets a trailing "%". For example, offset "20" prints
        // "SkipOffset [offset =20%]", while a time format prints the offset text bare.
        String percentageStr = this.format == FORMAT_PERCENTAGE ? "%" : "";
        return "SkipOffset [offset =" + offset + percentageStr + "]";
    }
}
