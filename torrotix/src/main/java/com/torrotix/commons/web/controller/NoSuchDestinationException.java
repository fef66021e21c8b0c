package com.torrotix.commons.web.controller;

/**
 * A request path that maps to no task class or method.
 */
public class NoSuchDestinationException extends Exception {
    /**
     * Thrown when a path resolves to no task; ExceptionHandlingFilter answers it with HTTP 404.
     */
    private static final long serialVersionUID = 1L;

    public NoSuchDestinationException(String path) {
        super(path);
    }

    public NoSuchDestinationException(String path, Throwable cause) {
        super(path, cause);
    }
}
