package com.torrotix.ds.client;

/**
 * The command name is not among the commands the server defines.
 */
public class UnknownCommandException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message is the only detail carried; no cause is kept.
     */
    public UnknownCommandException(String message) {
        super(message);
    }
}
