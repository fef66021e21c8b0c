package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A DefaultHttpClient that can send Basic credentials with the first request
 * instead of waiting for the server's 401 challenge.
 */
class PreemptiveAuthHttpClient extends DefaultHttpClient {

    PreemptiveAuthHttpClient(ClientConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Turn sending the known credentials preemptively on every request on or off.
     * @param preemptiveAuthentication flag
     */
    void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        // Removed first, so repeated calls never stack two interceptors; false only removes it.
        removeRequestInterceptorByClass(CloseableHttpClientBuilder.PreemptiveAuthInterceptor.class);
        if (preemptiveAuthentication) {
            // first, so that the auth header interceptors see the state it sets
            addRequestInterceptor(new CloseableHttpClientBuilder.PreemptiveAuthInterceptor(), 0);
        }
    }
}
