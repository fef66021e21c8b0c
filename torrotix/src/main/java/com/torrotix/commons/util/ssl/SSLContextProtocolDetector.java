package com.torrotix.commons.util.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Picks the SSLContext protocol name to ask for on this JVM.
 */
public final class SSLContextProtocolDetector {

    /**
     * Tried in this order, newest first; the first one the JVM can make is used.
     */
    private static final String[] PREFERRED = {"TLSv1.3", "TLSv1.2"};

    /**
     * The newest TLS version this JVM has an SSLContext for, else the generic "TLS".
     */
    public static String detectSslContextProtocol() {
        for (String protocol : PREFERRED) {
            try {
                // Only availability is tested; the context made here is dropped without being
                // initialised.
                SSLContext.getInstance(protocol);
                return protocol;
            }
            catch (NoSuchAlgorithmException e) {
                // try the next one
            }
        }
        return "TLS";
    }

    private SSLContextProtocolDetector() {
    }
}
