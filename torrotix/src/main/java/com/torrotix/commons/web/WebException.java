package com.torrotix.commons.web;

/**
 * A failure while handling a web request.
 */
public class WebException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message becomes the cause's toString, or null for a null cause.
     */
    public WebException(Throwable cause) {
        super(cause);
    }
}
