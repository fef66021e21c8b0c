package com.ibm.uclab.csrepl.streams;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * An input stream that appends a hash for the contents of another
 * input stream.
 * An HashCheckingInputStream (qv) can then be used to verify the
 * checksum.
 *
 */
public class HashInjectingInputStream extends InputStream {

    private final InputStream in;
    private final MessageDigest dig;
    private byte[] hash;
    private int hashPos;
    private volatile boolean aborted;


    /**
     * @param in                The underlying input stream.
     *                          HashInjectingInputStream.close()
     *                          closes the underlying input stream.
     */
    public HashInjectingInputStream(InputStream in, MessageDigest dig) {
        // The digest is fed as bytes are read and must be fresh, or the appended hash will not
        // match.
        this.in = in;
        this.dig = dig;
    }


    /**
     * Returns a byte of the original input stream until the
     * underlying stream ends, and then the bytes of the computed
     * hash.
     */
    @Override
    public synchronized int read() throws IOException {
        if (hash != null) {
            return readHash();
        }
        else {
            int b = read0();
            if (b < 0) {
                // The underlying stream has ended, so the digest is finished and its bytes are
                // served in place of end of stream.
                hash = dig.digest();
                return readHash();
            }
            else {
                dig.update((byte) b);
                return b;
            }
        }
    }


    /**
     * Like read().
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || b.length - off < len) {
            throw new IndexOutOfBoundsException();
        }

        if (hash != null) {
            // Once the hash is exhausted, reads return -1.
            return readHash(b, off, len);
        }
        else {
            int n = read0(b, off, len);
            if (n < 0) {
                hash = dig.digest();
                return readHash(b, off, len);
            }
            else {
                dig.update(b, off, n);
                return n;
            }
        }
    }


    /**
     * Aborts the stream without sending the hash, and closes the
     * underlying input stream.
     */
    public void abort() throws IOException {
        // Reads failing because of the close are reported as end of stream; the reads then return
        // -1 instead of the hash.
        aborted = true;
        in.close();
    }


    @Override
    public synchronized void close() throws IOException {
        // Dropping the hash means a read after close fetches from the closed in, and the digest is
        // not reused.
        hash = null;
        in.close();
    }


    /**
     * Like readHash(byte[],int,int), this checks aborted.
     */
    private int readHash() {
        if (aborted || hashPos >= hash.length) {
            return -1;
        }
        else {
            return hash[hashPos++] & 0xff;
        }
    }


    private int readHash(byte[] b, int off, int len) throws IOException {
        if (aborted) {
            hash = null;
            return -1;
        }
        else {
            if (hashPos >= hash.length) {
                return -1;
            }
            else {
                int n = Math.min(hash.length - hashPos, len);
                System.arraycopy(hash, hashPos, b, off, n);
                hashPos += n;
                return n;
            }
        }
    }


    private int read0() throws IOException {
        try {
            return in.read();
        }
        catch (IOException e) {
            if (aborted) {
                return -1;
            }
            else {
                throw e;
            }
        }
    }


    private int read0(byte[] b, int off, int len) throws IOException {
        try {
            return in.read(b, off, len);
        }
        catch (IOException e) {
            if (aborted) {
                return -1;
            }
            else {
                throw e;
            }
        }
    }
}
