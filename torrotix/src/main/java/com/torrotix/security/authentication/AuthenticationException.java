/*
 * Marks a failed sign-in as a kind of the unchecked security exception, keeping its message and
 * its cause.
 */
package com.torrotix.security.authentication;

import com.torrotix.security.SecurityException;

/**
 * A failed sign-in.
 */
public class AuthenticationException extends SecurityException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
