package com.torrotix.commons.web.util;

import java.net.URI;

import org.apache.commons.lang.ObjectUtils;

/**
 * One address the web application listens on: its URI, whether the connector listens on any
 * local address, and the SSL protocol of a secure connector (else null). Equal by value.
 */
public class ListeningInfo {

    private final boolean anyAddress;
    private final URI uri;
    private final String sslProtocol;

    public ListeningInfo(boolean anyAddress, URI uri, String sslProtocol) {
        this.anyAddress = anyAddress;
        this.uri = uri;
        this.sslProtocol = sslProtocol;
    }

    public URI getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a cast.
        if (!(obj instanceof ListeningInfo)) {
            return false;
        }
        ListeningInfo other = (ListeningInfo) obj;
        return anyAddress == other.anyAddress && ObjectUtils.equals(uri, other.uri)
            && ObjectUtils.equals(sslProtocol, other.sslProtocol);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal infos hash alike; ObjectUtils hashes a
        // null uri or sslProtocol as 0.
        return ObjectUtils.hashCode(uri) * 31 + ObjectUtils.hashCode(sslProtocol) + (anyAddress ? 1 : 0);
    }
}
