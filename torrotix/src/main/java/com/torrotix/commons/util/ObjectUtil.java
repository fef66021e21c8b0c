package com.torrotix.commons.util;

public final class ObjectUtil {

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean isEqual(Object a, Object b) {
        // When a is non-null, a null b is passed to a.equals.
        return a == null ? b == null : a.equals(b);
    }

    private ObjectUtil() {
    }
}
