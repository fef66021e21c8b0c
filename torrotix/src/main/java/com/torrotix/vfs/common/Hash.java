package com.torrotix.vfs.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * A hash value with the algorithm that made it and the encoding of the value. Its string form is
 * "algorithm:encoding:value", e.g. "SHA-256:Hex:9f86d0...", which hashForString reads back.
 */
public class Hash {
    private final String algorithm;
    private final Encoding encoding;
    private final String value;

    private Hash(String algorithm, Encoding encoding, String value) {
        this.algorithm = algorithm;
        this.encoding = encoding;
        this.value = value;
    }

    /**
     * Parses the string form written by toString.
     * @param s "algorithm:encoding:value"
     * @return the hash
     * @throws IllegalArgumentException if s is not in that form
     */
    public static Hash hashForString(String s) {
        // The limit of 3 keeps any colons in the value inside the third part.
        String[] parts = s.split(":", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a hash: " + s);
        }
        // Encoding.valueOf throws IllegalArgumentException for an unknown encoding name, so that
        // case also matches the documented exception.
        return new Hash(parts[0], Encoding.valueOf(parts[1]), parts[2]);
    }

    /**
     * Completes the digest and returns its value, hex encoded.
     * @param digest the digest, which is reset
     * @return the hash
     */
    public static Hash hashForMessageDigest(MessageDigest digest) {
        // digest() completes and resets the digest, so calling this twice on the same digest gives
        // the hash of no input the second time.
        String value = new EncodingUtil().encode(Encoding.Hex, digest.digest());
        return new Hash(digest.getAlgorithm(), Encoding.Hex, value);
    }

    /**
     * Hashes a file with each algorithm, reading it once.
     * @param file the file
     * @param algorithms the algorithm names, e.g. "SHA-256"
     * @return a modifiable list with one hash per algorithm, in the same order
     * @throws IOException if the file cannot be read
     * @throws NoSuchAlgorithmException if an algorithm is unknown
     */
    public static List<Hash> hashesForFile(File file, String... algorithms)
            throws IOException, NoSuchAlgorithmException {
        // All digests are created before the file is opened, so an unknown algorithm fails without
        // reading anything.
        List<MessageDigest> digests = new ArrayList<>();
        // With no algorithms the file is still opened and read, and an empty list comes back.
        for (String algorithm : algorithms) {
            digests.add(MessageDigest.getInstance(algorithm));
        }
        try (InputStream in = new FileInputStream(file)) {
            // One 64 KiB (65536-byte) buffer feeds every digest, so the file is read once whatever
            // the number of algorithms.
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                for (MessageDigest digest : digests) {
                    // Only the first count bytes are from this read; the rest of the buffer may
                    // hold an earlier read.
                    digest.update(buffer, 0, count);
                }
            }
        }
        List<Hash> hashes = new ArrayList<>();
        for (MessageDigest digest : digests) {
            hashes.add(hashForMessageDigest(digest));
        }
        return hashes;
    }

    public String getValue() {
        return value;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    @Override
    public String toString() {
        // Keep this order in step with hashForString; an algorithm name containing a colon would
        // not read back.
        return algorithm + ":" + encoding.name() + ":" + value;
    }
}
