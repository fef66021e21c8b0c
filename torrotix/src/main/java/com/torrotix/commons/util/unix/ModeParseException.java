package com.torrotix.commons.util.unix;

/**
 * A file mode that cannot be read.
 */
public class ModeParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike the IllegalArgumentException of createFromNumeric, so callers parsing text
     * must handle it.
     */
    public ModeParseException(String message) {
        super(message);
    }
}
