package com.torrotix.commons.web.util;

import com.google.common.net.PercentEscaper;

import org.apache.commons.codec.EncoderException;

/**
 * Percent-encodes the UTF-8 bytes of a string, leaving only letters, digits and "-._~" as they
 * are, so a space becomes "%20" (RFC 3986 unreserved characters, as RFC 5987 values need).
 */
public class PercentCodec {

    /**
     * The false flag makes a space "%20" rather than "+"; the one escaper serves every call.
     */
    private static final PercentEscaper escaper = new PercentEscaper("-._~", false);

    public String encode(String value) throws EncoderException {
        return escaper.escape(value);
    }
}
