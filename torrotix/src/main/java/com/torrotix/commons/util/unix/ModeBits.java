package com.torrotix.commons.util.unix;

/**
 * Tests on the bits of a Unix file mode.
 */
public final class ModeBits {

    /**
     * Masks 0100, 010 and 01 test execute for user, group and other; mode 0754 passes user and
     * group but not other.
     */
    public static boolean isUserExecutable(int mode) {
        return (mode & 0100) != 0;
    }

    public static boolean isGroupExecutable(int mode) {
        return (mode & 010) != 0;
    }

    public static boolean isOtherExecutable(int mode) {
        return (mode & 01) != 0;
    }

    private ModeBits() {
    }
}
