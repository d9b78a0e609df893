/*
 * String predicates that accept null: null counts as both empty and blank, and equality compares
 * contents across CharSequence types.
 */
package com.kakao.adfit.common.util;

/**
 * Null-safe string checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(CharSequence str) {
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                // Blank means null, empty, or whitespace only, as Character.isWhitespace defines
                // it; the first other character ends the scan with false.
                if (!Character.isWhitespace(str.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        // Comparing toString results makes a StringBuilder "ab" equal to the String "ab"; two
        // nulls are also equal.
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }
}
