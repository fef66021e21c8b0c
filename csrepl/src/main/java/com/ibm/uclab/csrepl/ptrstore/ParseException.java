package com.ibm.uclab.csrepl.ptrstore;

/**
 * Unchecked error for an ID mapping line or geo tag list that cannot be parsed. The long form
 * names the position in the original text.
 */
public class ParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    /**
     * For example, pos 5, message "Bad UUID" and original "x" give "Bad UUID at position 5: x".
     */
    public ParseException(int pos, String message, String original) {
        super(message + " at position " + pos + ": " + original);
    }
}
