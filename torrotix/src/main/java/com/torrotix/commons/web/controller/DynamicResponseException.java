package com.torrotix.commons.web.controller;

/**
 * Unchecked, so a task can throw it from anywhere to have another response sent.
 */
public class DynamicResponseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final DynamicResponse response;

    /**
     * Sent in place of the task's own response; a null response is only logged.
     */
    public DynamicResponseException(DynamicResponse response) {
        this.response = response;
    }

    public DynamicResponse getResponse() {
        return response;
    }
}
