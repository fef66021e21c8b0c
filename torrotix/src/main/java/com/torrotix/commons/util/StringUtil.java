package com.torrotix.commons.util;

public final class StringUtil {

    /**
     * True for null and for the empty string.
     */
    public static boolean isEmpty(String s) {
        // Only the length counts, so a string of spaces is not empty.
        return s == null || s.length() == 0;
    }

    private StringUtil() {
    }
}
