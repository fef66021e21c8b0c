package com.torrotix.commons.util.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate. For callers that asked not to verify the server's identity.
 */
public class OpenX509TrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // all trusted
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // all trusted
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Empty rather than null, so callers iterating it need no null check.
        return new X509Certificate[0];
    }
}
