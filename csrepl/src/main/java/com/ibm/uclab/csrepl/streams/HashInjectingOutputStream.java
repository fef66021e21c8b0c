package com.ibm.uclab.csrepl.streams;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * An output stream that appends a hash for the contents when it
 * is closed.  The other end of the connection can then use a
 * HashCheckingInputStream (qv) to verify the checksum.
 *
 */
public class HashInjectingOutputStream extends OutputStream {

    private final OutputStream out;
    private final MessageDigest dig;
    private boolean closed;


    /**
     * @param out               The underlying output stream
     */
    public HashInjectingOutputStream(OutputStream out, MessageDigest dig) {
        this.out = out;
        this.dig = dig;
    }


    @Override
    public synchronized void write(int b) throws IOException {
        out.write(b);
        // The underlying write comes first; if it throws, the bytes are not counted in the hash.
        dig.update((byte) b);
    }


    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        dig.update(b, off, len);
    }


    /**
     * Aborts the write without sending the hash.  A later close()
     * on this stream does nothing.
     */
    public synchronized void abort() throws IOException {
        if (! closed) {
            closed = true;
            out.close();
        }
    }


    @Override
    public synchronized void close() throws IOException {
        if (! closed) {
            closed = true;
            // The hash goes after all content, which is the trailer HashCheckingInputStream
            // expects; closed keeps it from being written twice.
            byte[] hash = dig.digest();
            out.write(hash);
            out.close();
        }
    }
}
