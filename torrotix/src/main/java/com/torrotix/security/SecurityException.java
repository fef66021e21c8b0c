package com.torrotix.security;

/**
 * A request for something the current user may not do or see.
 */
public class SecurityException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Being unchecked, it passes up through methods without a throws clause.
     */
    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
