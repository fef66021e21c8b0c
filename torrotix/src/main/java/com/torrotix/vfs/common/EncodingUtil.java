package com.torrotix.vfs.common;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * Utility for encoding and decoding of hash values.
 */
public class EncodingUtil {

    public EncodingUtil() {
    }

    /**
     * Decodes a String into a byte[].
     * @param encoding the encoding of encodedValue
     * @param encodedValue the encoded value
     * @return decoded byte[]
     * @throws DecoderException if the value cannot be decoded
     * @throws IllegalArgumentException if the encoding is not recognized
     */
    public byte[] decode(Encoding encoding, String encodedValue) throws DecoderException {
        byte[] bytes;
        if (Encoding.Hex.equals(encoding)) {
            // Hex input needs an even number of valid hex digits, or DecoderException is thrown.
            bytes = Hex.decodeHex(encodedValue.toCharArray());
        }
        else if (Encoding.Base64.equals(encoding)) {
            // The string is turned into bytes with the platform default charset before Base64
            // decoding.
            bytes = Base64.decodeBase64(encodedValue.getBytes());
        }
        else {
            // Any other encoding, including null, is rejected rather than guessed.
            throw new IllegalArgumentException("Unrecognized Encoding: " + encoding);
        }

        return bytes;
    }

    /**
     * Decodes a Hash into a byte[].
     * This method calls decode(Encoding, String).
     * @param hash the hash to decode
     * @return decoded byte[]
     * @throws DecoderException if the value cannot be decoded
     * @throws IllegalArgumentException if the encoding is not recognized
     */
    public byte[] decode(Hash hash) throws DecoderException {
        return decode(hash.getEncoding(), hash.getValue());
    }

    /**
     * Encodes a byte[] into a String, using the given Encoding.
     * @param encoding the encoding to use
     * @param value the bytes to encode
     * @return encoded byte[] as a String
     * @throws IllegalArgumentException if the encoding is not recognized
     */
    public String encode(Encoding encoding, byte[] value) {
        String encodedValue;

        if (Encoding.Hex.equals(encoding)) {
            // Commons Codec produces lowercase hex, unlike the uppercase names used by the cache.
            encodedValue = new String(Hex.encodeHex(value));
        }
        else if (Encoding.Base64.equals(encoding)){
            // Base64 output is a single line with no line breaks.
            encodedValue = new String(Base64.encodeBase64(value));
        }
        else {
            throw new IllegalArgumentException("Unrecognized Encoding: " + encoding);
        }

        return encodedValue;
    }
}
