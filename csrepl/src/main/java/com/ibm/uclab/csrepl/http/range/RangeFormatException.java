package com.ibm.uclab.csrepl.http.range;

/**
 * Thrown by ByteRangeParser for a malformed Range header value.
 */
public class RangeFormatException extends Exception {
    private static final long serialVersionUID = 1;

    /**
     * This is checked, so every caller of the parser must handle it.
     */
    public RangeFormatException(String message) {
        super(message);
    }
}
