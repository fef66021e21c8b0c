package com.torrotix.commons.util.unix;

import java.io.IOException;

/**
 * The platform cannot carry out a Unix file operation at all, as opposed to failing on one file.
 */
public class UnixCommandUnavailableException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * Extends IOException, so catch it before IOException to tell the two cases apart.
     */
    public UnixCommandUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
