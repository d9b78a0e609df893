/*
 * Parses colon-separated hours, minutes and seconds into milliseconds and formats millisecond
 * counts back into clock text; stringToSeconds builds on the parser.
 */
package com.kakao.adfit.common.util;

/**
 * Converts VAST times ("HH:MM:SS" or "HH:MM:SS.mmm") and formats play times.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * "HH:MM:SS.mmm" to milliseconds; 0 for a blank or malformed time.
     */
    public static long convertVastTimeToMillis(String time) {
        if (StringUtils.isBlank(time)) {
            return 0;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            // Exactly three parts are required, so "02:03" gives 0.
            return 0;
        }
        try {
            // Hours and minutes must be whole numbers, while seconds may carry a fraction:
            // "01:02:03.5" gives 3720000 + 3500 = 3723500.
            return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000
                    + Math.round(Double.parseDouble(parts[2]) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "HH:MM:SS.mmm" to whole seconds; 0 for a blank or malformed time.
     */
    public static int stringToSeconds(String time) {
        // Integer division truncates, so 3723500 ms gives 3723 s.
        return (int) (convertVastTimeToMillis(time) / 1000);
    }

    /**
     * Milliseconds as "M:SS", or "H:MM:SS" from an hour on.
     */
    public static String timeToString(int millis) {
        // Negative input is clamped to zero and gives "0:00"; 3723500 ms gives "1:02:03", and
        // 65000 ms gives "1:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
