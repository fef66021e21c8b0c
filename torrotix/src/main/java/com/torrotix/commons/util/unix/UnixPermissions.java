/*
 * Holds a permission mode with owner and group names, built only through factories that accept
 * modes 0 to 07777. createFromOctal parses text such as "755" and reports bad input as a checked
 * ModeParseException, while createFromNumeric rejects an out-of-range int with
 * IllegalArgumentException. Equality and hashing compare names through String.valueOf, so two null
 * names match.
 */
package com.torrotix.commons.util.unix;

/**
 * A file's permission bits (07777 at most) with its owning user and group names. Immutable.
 */
public final class UnixPermissions {

    private final int mode;
    private final String user;
    private final String group;

    /**
     * @param mode the mode in octal digits, such as "755"
     */
    public static UnixPermissions createFromOctal(String mode, String user, String group)
            throws ModeParseException {
        try {
            // parseInt in radix 8 takes a leading sign, so "-1" parses to -1 and fails the range
            // check, while "8" or "" throw NumberFormatException; both end in ModeParseException.
            int bits = Integer.parseInt(mode, 8);
            if (bits >= 0 && bits <= 07777) {
                return new UnixPermissions(bits, user, group);
            }
        }
        catch (NumberFormatException e) {
            // reported below
        }
        throw new ModeParseException("Invalid octal file mode: " + mode);
    }

    public static UnixPermissions createFromNumeric(int mode, String user, String group) {
        if (mode < 0 || mode > 07777) {
            throw new IllegalArgumentException("Invalid file mode: " + Integer.toOctalString(mode));
        }
        return new UnixPermissions(mode, user, group);
    }

    private UnixPermissions(int mode, String user, String group) {
        this.mode = mode;
        this.user = user;
        this.group = group;
    }

    public int getMode() {
        return mode;
    }

    /**
     * The mode in the octal digits that {@link #createFromOctal} reads.
     */
    public String getOctalMode() {
        // No leading zero is added: 0755 gives "755" and 0 gives "0", which createFromOctal reads
        // back to the same mode.
        return Integer.toOctalString(mode);
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    public boolean isUserExecutable() {
        return ModeBits.isUserExecutable(mode);
    }

    public boolean isGroupExecutable() {
        return ModeBits.isGroupExecutable(mode);
    }

    public boolean isOtherExecutable() {
        return ModeBits.isOtherExecutable(mode);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UnixPermissions)) {
            return false;
        }
        UnixPermissions other = (UnixPermissions) o;
        return mode == other.mode && String.valueOf(user).equals(String.valueOf(other.user))
                && String.valueOf(group).equals(String.valueOf(other.group));
    }

    @Override
    public int hashCode() {
        // Uses the same String.valueOf forms as equals, so equal objects hash alike.
        return mode * 31 + String.valueOf(user).hashCode() * 17 + String.valueOf(group).hashCode();
    }

    @Override
    public String toString() {
        return getOctalMode() + ":" + user + ":" + group;
    }
}
