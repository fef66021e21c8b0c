package com.torrotix.commons.httpcomponentsutil;

/**
 * Turns a configured timeout into the value given to httpclient.
 */
class TimeoutHelper {

    /**
     * @param timeoutMillis the configured timeout in milliseconds; &lt; 0 means the default timeout
     * @return the timeout in milliseconds, 0 for none, or -1 for httpclient's default
     */
    int getTimeout(int timeoutMillis) {
        // Example: -5 gives -1, 0 gives 0, 500 gives 500.
        return timeoutMillis < 0 ? -1 : timeoutMillis;
    }
}
