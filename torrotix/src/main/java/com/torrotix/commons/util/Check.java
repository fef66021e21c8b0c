/*
 * Argument checks that hand the argument back unchanged when it passes, so a check can wrap an
 * assignment. nonNull throws NullPointerException, carrying the given name in the two-argument
 * form. The long checks throw IllegalArgumentException quoting the rejected value; zero passes
 * nonNegative but fails positive.
 */
package com.torrotix.commons.util;

/**
 * Argument checks that throw the usual unchecked exceptions.
 */
public final class Check {

    public static <T> T nonNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static <T> T nonNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name);
        }
        return value;
    }

    public static long nonNegative(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("negative: " + value);
        }
        return value;
    }

    public static long positive(long value) {
        if (value <= 0) {
            throw new IllegalArgumentException("not positive: " + value);
        }
        return value;
    }

    private Check() {
    }
}
