package com.ibm.uclab.csrepl.streams;

import com.ibm.uclab.csrepl.exceptions.CorruptStreamException;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Formatter;

/**
 * An input stream that checks the hash at the end.  If the hash
 * doesn't match, the stream throws a CorruptStreamException.
 * <p>
 * A HashInjectingOutputStream (qv) as an underlying output stream
 * will create compatible hashes on the output stream's side.
 */
public class HashCheckingInputStream extends InputStream {
    /**
     * Default buffer size; enlarged when a digest is longer than this, so the hash always fits.
     */
    static final int BUFFER_SIZE = 8192;

    private final InputStream in;
    private final MessageDigest dig;
    private final int digLen;
    private final byte[] buf;


    // These fields are only valid if corruption and closed are false.
    private byte[] receivedHash;
    private byte[] actualHash;

    private byte[] one;

    // The stream is corrupt if this field is non-null, and then the
    // field contains the appropriate exception.
    private IOException corruption;
    private volatile boolean closed;


    // Invariants:
    //   0 <= bufPos <= bufSafe <= bufLen <= buf.length
    //   buf.length - bufSafe >= digLen
    private int bufPos;
    private int bufSafe;
    private int bufLen;

    /**
     * Constructs a stream that checks the given digest algorithm.
     * 
     * @param in                the underlying input stream
     * @param dig               a digest instance
     */
    public HashCheckingInputStream(InputStream in, MessageDigest dig) {
        this.in = in;
        this.dig = dig;
        digLen = dig.getDigestLength();

        // We need at least digLen bytes in the buffer in order to get
        // useful work done in fillBuf().
        int len = BUFFER_SIZE;
        if (digLen > BUFFER_SIZE) {
            // Twice the digest length leaves room for both the held-back hash tail and new data.
            len = 2*digLen;
        }
        this.buf = new byte[len];

        checkInvariants();
    }


    @Override
    public synchronized int read() throws IOException {
        if (one == null) {
            one = new byte[1];
        }
        int n = read(one, 0, 1);
        if (n < 0) {
            return n;
        }
        else {
            return one[0] & 0xff;
        }
    }


    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || b.length-off < len) {
            throw new IndexOutOfBoundsException();
        }

        checkClosed();
        checkCorrupted();
        checkInvariants();

        // Once the hash has been computed, every later read checks it again, so a mismatch keeps
        // being reported.
        if (actualHash != null) {
            verifyHash();
        }
        // Refills only after the safe region is drained and the trailing hash has not yet been
        // found.
        if (bufPos >= bufSafe && receivedHash == null) {
            fillBuf();
        }
        // Nothing safe is left to hand out; the bytes past bufSafe are the trailing hash, never
        // content.
        if (bufPos >= bufSafe) {
            return -1;
        }
        int n = Math.min(bufSafe - bufPos, len);
        arraycopy(buf, bufPos, b, off, n);
        bufPos += n;
        checkInvariants();
        return n;
    }


    @Override
    public void close() throws IOException {
        // Set before closing in, so a read racing with close fails on checkClosed().
        closed = true;
        in.close();
    }


    private void fillBuf() throws IOException {
        if (bufPos < bufSafe) {
            throw badInvariants("fillBuf: bufPos >= bufSafe");
        }
        if (receivedHash != null) {
            throw badInvariants("fillBuf: receivedHash == null");
        }

        checkInvariants();

        // Set up for the read: move the tail end of the previously
        // read data to the front of the buffer.
        bufPos = 0;
        // The held-back tail, up to digLen bytes that might be the hash, is moved to the front and
        // becomes the start of the new data.
        bufLen -= bufSafe;
        arraycopy(buf, bufSafe, buf, 0, bufLen);
        bufLen += readAll(buf, bufLen, buf.length - bufLen);
        // A short fill means the underlying stream has ended, so its last digLen bytes are the
        // received hash.
        if (bufLen < buf.length) {
            // Fewer than digLen bytes in total means there is not even a complete hash.
            if (bufLen < digLen) {
                // Looks like the stream is corrupt; we got a short (incomplete) hash.
                IOException e = new CorruptStreamException(String.format(
                    "Stream corrupt: stream short: algorithm=%s, hashLen=%d, streamLen=%d",
                    dig.getAlgorithm(), dig.getDigestLength(), bufLen));
                throw corrupted(e);
            }
            else {
                bufLen -= digLen;
                receivedHash = new byte[digLen];
                arraycopy(buf, bufLen, receivedHash, 0, digLen);
                bufSafe = bufLen;
            }
        }
        else {
            // Reserve the last digLen bytes in the buffer for the received hash,
            // while not sending them to the underlying digest.
            bufSafe = bufLen - digLen;
        }
        checkInvariants();
        if (bufSafe > 0) {
            // Only bytes known to be content reach the digest; the held-back tail is added later
            // if more data follows it.
            dig.update(buf, 0, bufSafe);
        }
        // At end of stream the digest is final and is compared right away, before any content of
        // this last fill is returned.
        if (bufLen < buf.length) {
            actualHash = dig.digest();
            verifyHash();
        }

        checkInvariants();
    }


    private void verifyHash() throws IOException {
        if (! Arrays.equals(receivedHash, actualHash)) {
            Formatter f = new Formatter();
            for (byte b : receivedHash) {
                f.format("%02x", b);
            }
            String received = f.toString();

            f = new Formatter();
            for (byte b : actualHash) {
                f.format("%02x", b);
            }
            String actual = f.toString();

            IOException e = new CorruptStreamException(String.format(
                "Stream corrupt: invalid hash: algorithm=%s, received=%s, actual=%s",
                dig.getAlgorithm(), received, actual));
            throw corrupted(e);
        }
    }

    /*
     * This method is similar to InputStream.read(byte[]), but it
     * only returns a smaller than the requested number of bytes if
     * there are no more bytes to read on the underlying stream
     * (instead of fulfilling the first request that the underlying
     * stream can fulfill).
     */
    private int readAll(byte[] b, int off, int len) throws IOException {
        try {
            int total = 0;
            int n;
            // Loops until len is met or the stream ends, so a short total reliably means end of
            // stream, which fillBuf() relies on.
            while (len > 0 && (n = in.read(b, off, len)) != -1) {
                off += n;
                len -= n;
                total += n;
            }
            return total;
        }
        catch (IOException e) {
            // Read failures are stored in corruption, so every later read throws the same
            // exception.
            throw corrupted(e);
        }
    }


    private void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        try {
            System.arraycopy(src, srcPos, dest, destPos, length);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            String msg = e.getMessage();
            if (msg != null) {
                msg = ": " + msg;
            }
            else {
                msg = "";
            }
            msg = String.format("src=%s, srcPos=%d, dest=%s, destPos=%d, length=%d%s",
                src, srcPos, dest, destPos, length, msg);
            throw (ArrayIndexOutOfBoundsException)
                new ArrayIndexOutOfBoundsException(msg).initCause(e);
        }
    }


    private void checkClosed() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }


    private void checkCorrupted() throws IOException {
        if (corruption != null) {
            throw corruption;
        }
    }


    private void checkInvariants() {
        if (bufPos < 0) {
            throw badInvariants("bufPos >= 0");
        }
        if (bufPos > bufSafe) {
            throw badInvariants("bufPos <= bufSafe");
        }
        if (bufSafe > bufLen) {
            throw badInvariants("bufSafe <= bufLen");
        }
        if (bufLen > buf.length) {
            throw badInvariants("bufLen <= buf.length");
        }
        if (buf.length - bufSafe < digLen) {
            throw badInvariants("buf.length - bufSafe >= digLen");
        }
    }


    private RuntimeException badInvariants(String invariant) {
        String msg = String.format(
            "Broken invariant: %s: bufPos=%d, bufSafe=%d, bufLen=%d, buf.length=%d, digLen=%d",
            invariant, bufPos, bufSafe, bufLen, buf.length, digLen);
        throw new RuntimeException(msg);
    }


    /**
     * Keeps the first failure only; later causes are passed back but not stored.
     */
    private IOException corrupted(IOException cause) {
        if (corruption == null) {
            corruption = cause;
        }
        return cause;
    }
}
