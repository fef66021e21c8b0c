/*
 * Gives an InputStream view of a shared StreamBuffer that BufferOutputStream writers fill. Each
 * read or available call first checks this stream's own closed flag and then hands off to the
 * buffer. The buffer blocks a read until bytes arrive or its last feeder closes, after which it
 * returns -1. Since the flag belongs to this stream alone, closing it affects no other stream on
 * the same buffer.
 */
package com.torrotix.commons.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * BufferInputStream. Counterpart to <code>BufferOutputStream</code>.
 *
 */
public class BufferInputStream extends InputStream {
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    public static final int END_OF_FILE = -1;

    //**********************************************************************************************
    // INSTANCE VARIABLES
    //**********************************************************************************************
    // The buffer this stream reads from
    private StreamBuffer buffer = null;
    // Indicates whether this input stream is closed
    private boolean isClosed = false;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    // Creates a buffer stream using the specified stream buffer as the source of information
    public BufferInputStream(StreamBuffer buffer) {
        this.buffer = buffer;
    }

    //**********************************************************************************************
    // INSTANCE METHODS
    //**********************************************************************************************
    public synchronized int read() throws IOException {
        if (this.isClosed == true) {
            throw new IOException("Stream is closed");
        }
        // Returns the oldest buffered byte as 0 to 255, or -1 once the buffer is empty and no
        // writer remains attached.
        return this.buffer.read();
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (this.isClosed == true) {
            throw new IOException("Stream is closed");
        }
        // Returns at most len bytes, or fewer if the buffer holds fewer. For example, with 10
        // bytes buffered and len 4, it returns 4 and leaves 6.
        return this.buffer.read(b, off, len);
    }

    public synchronized int available() throws IOException {
        if (this.isClosed == true) {
            throw new IOException("Stream is closed");
        }
        return this.buffer.available();
    }

    /**
     * Mark is not supported, so mark and reset below do nothing and never rewind the stream.
     */
    public boolean markSupported() {
        return false;
    }

    public void mark(int readAheadLimit) {
        // Intentionally blank
    }

    public synchronized void reset() {
        // Intentionally blank
    }

    /**
     * Only sets the flag, so later reads and available calls throw IOException. The StreamBuffer
     * and its writers are left as they were.
     */
    public synchronized void close() throws IOException {
        this.isClosed = true;
    }
}
