/*
 * Serves an artifact set as a multipart MIME stream: for each artifact the reader yields, a JSON
 * metadata part and then a binary content part, and after the last artifact a closing delimiter.
 * Boundary and header bytes are staged in an internal buffer that is drained first, while artifact
 * content is copied straight from the current artifact stream into the caller's array. When that
 * stream ends, the reader is asked for the next artifact. A reading flag guarded by the object's
 * monitor admits one reader at a time, and close() wakes waiting readers.
 */
package com.ibm.uclab.csrepl.streams;

import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * A multipart-MIME formatted stream of metadata (in JSON format) and
 * content (binary) for each artifact in an artifact set.
 */
public class ArtifactSetReaderInputStream extends InputStream {

    private static final SecureRandom rand = new SecureRandom();
    private static final byte[] boundaryAlphabet =
        toASCII("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
    /**
     * The line break that ends a part's headers.
     */
    private static final byte[] crlf = toASCII("\r\n");
    private static final byte[] encodingHeader = toASCII("Content-Transfer-Encoding: binary\r\n");
    /**
     * Each delimiter starts with CRLF, so the preceding part body ends just before it and needs no
     * line break of its own.
     */
    private static final byte[] startBoundary = toASCII("\r\n--");
    private static final byte[] endFinalBoundary = toASCII("--\r\n");

    private static final byte[] jsonTypeHeader =
        toASCII("Content-Type: application/json; charset=UTF-8\r\n");
    private static final byte[] octetsTypeHeader =
        toASCII("Content-Type: application/octet-stream\r\n");

    /**
     * Each of the 32 bytes is drawn from the 62-character alphabet, which gives 62^32 possible
     * boundaries.
     */
    private synchronized static byte[] newBoundary() {
        byte[] b = new byte[32];
        for (int i = 0; i < b.length; i++) {
            b[i] = boundaryAlphabet[rand.nextInt(boundaryAlphabet.length)];
        }
        return b;
    }


    /**
     * Maps each char to one byte and rejects anything above 127, so every header constant has
     * exactly one byte per character.
     */
    private static byte[] toASCII(String s) {
        byte[] a = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 127) {
                throw new IllegalArgumentException("Non-ASCII character: " + c);
            }
            a[i] = (byte) c;
        }
        return a;
    }

    private final ArtifactSetReader reader;
    private CodestationInputStream in;
    private boolean closed;
    private boolean finished;

    // not null after initBoundary()
    private byte[] boundary;

    // Never write output into this buffer unless we have had a read() call.
    private byte[] buf;

    // not null after getOne()
    private byte[] one;
    private int pos;
    private int end;

    /**
     * This member must be used to ensure that callers do not read the
     * input stream concurrently.  If we allow concurrent reads, then either
     * one or both could corrupt the boundary marking that separates
     * entries in the output stream.
     */
    private boolean reading;


    public ArtifactSetReaderInputStream(ArtifactSetReader reader) {
        this.reader = reader;
    }


    /**
     * Creates the boundary lazily, so a value taken before reading is the one the stream later
     * uses. Since every byte is ASCII, masking with 0xff gives the same character.
     */
    public String getBoundary() {
        initBoundary();
        char[] cs = new char[boundary.length];
        for (int i = 0; i < boundary.length; i++) {
            cs[i] = (char) (boundary[i] & 0xff);
        }
        return new String(cs);
    }


    @Override
    public int read() throws IOException {
        // Masking keeps data bytes in 0..255, so only end of stream returns -1.
        byte[] localOne = getOne();
        int n = read(localOne, 0, 1);
        if (n < 0) {
            return -1;
        }
        return localOne[0] & 0xff;
    }


    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        startRead();
        try {
            while (true) {
                // Staged delimiter and header bytes always go out before any artifact content is
                // read.
                int n = readBuffer(b, off, len);
                if (n > 0) {
                    return n;
                }

                // Get a local copy of the file input stream.
                CodestationInputStream localIn;
                synchronized (this) {
                    localIn = in;
                }

                if (localIn != null) {
                    // Content bypasses buf. At the end of an artifact, the stream is cleared and
                    // closed, and the loop asks the reader for the next one.
                    n = localIn.read(b, off, len);
                    if (n < 0) {
                        synchronized (this) {
                            in = null;
                        }
                        localIn.close();
                    }
                    else {
                        return n;
                    }
                }
                else {
                    // A null from the reader means no artifacts remain. The first null stages the
                    // closing delimiter and loops to emit it; a later null returns -1.
                    localIn = reader.read();
                    synchronized (this) {
                        if (localIn == null) {
                            if (finished) {
                                return -1;
                            }
                            else {
                                finish();
                            }
                        }
                        else {
                            in = localIn;
                            // Stages the metadata part and the content part's headers; the next
                            // loop pass drains them before the content. buffer() needs pos 0,
                            // which readBuffer() restores once the buffer is drained.
                            FileMetadata m = localIn.getMeta();
                            byte[] meta = m.toJSON().toString().getBytes(IO.utf8());
                            startPart(jsonTypeHeader);
                            buffer(meta);
                            startPart(octetsTypeHeader);
                        }
                    }
                }
            }
        }
        finally {
            endRead();
        }
    }


    @Override
    public void close() throws IOException {
        // Only the first call closes anything. notifyAll lets threads waiting in startRead() wake
        // up and fail on the closed check.
        InputStream localIn = null;
        boolean doClose = false;
        synchronized (this) {
            if (! closed) {
                closed = true;
                doClose = true;
                localIn = in;
            }
            notifyAll();
        }
        if (doClose) {
            try {
                if (localIn != null) {
                    localIn.close();
                }
            }
            finally {
                // In a finally block, so the reader is closed even if closing the artifact stream
                // throws.
                reader.close();
            }
        }
    }


    private synchronized void startRead() throws IOException {
        checkClosed();
        initBuffer();
        // Waits while another read holds the flag. The closed check is repeated after waking
        // because close() may have run meanwhile.
        while (reading && (! closed)) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                throw new IOException("Interrupted", e);
            }
        }
        checkClosed();
        reading = true;
    }


    private void endRead() {
        synchronized (this) {
            reading = false;
            notify();
        }
    }


    private synchronized int readBuffer(byte[] b, int off, int len) {
        // Returns 0 when empty and resets both indexes, so new bytes are appended from the start
        // of buf.
        if (pos >= end) {
            pos = 0;
            end = 0;
            return 0;
        }
        int n = Math.min(end - pos, len);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }


    private void initBoundary() {
        if (boundary == null) {
            boundary = newBoundary();
        }
    }


    private synchronized byte[] getOne() {
        if (one == null) {
            one = new byte[1];
        }
        return one;
    }


    private void buffer(byte[] bytes) {
        if (pos > 0) {
            throw new RuntimeException("buffer not empty");
        }
        // Grows to exactly the needed size. For example, with end 4000 in a 4096 buffer, 200 more
        // bytes give a 4200-byte array.
        if (buf.length - end < bytes.length) {
            byte[] t = new byte[end + bytes.length];
            System.arraycopy(buf, 0, t, 0, end);
            buf = t;
        }
        System.arraycopy(bytes, 0, buf, end, bytes.length);
        end += bytes.length;
    }


    /**
     * Writes CRLF, "--", the boundary and "--" CRLF, which marks the close delimiter.
     */
    private void finish() throws IOException {
        initBoundary();
        buffer(startBoundary);
        buffer(boundary);
        buffer(endFinalBoundary);
        finished = true;
    }


    private void initBuffer() {
        if (buf == null) {
            buf = new byte[4096];
        }
    }


    /**
     * Writes the delimiter line, the Content-Type and encoding headers, and a blank line that ends
     * the headers.
     */
    private void startPart(byte[] typeHeader) {
        initBoundary();
        buffer(startBoundary);
        buffer(boundary);
        buffer(crlf);
        buffer(typeHeader);
        buffer(encodingHeader);
        buffer(crlf);
    }


    private synchronized void checkClosed() throws IOException {
        if (closed) {
            throw new IOException("Closed");
        }
    }
}
