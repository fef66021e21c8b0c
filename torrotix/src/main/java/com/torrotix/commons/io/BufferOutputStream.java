package com.torrotix.commons.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that can be attached to an input stream. Output
 * stream can be closed which will send an EOF to the input stream at
 * the end of the buffer.
 *
 */
public class BufferOutputStream extends OutputStream {
    //**********************************************************************************************
    // INSTANCE VARIABLES
    //**********************************************************************************************
    private StreamBuffer buffer = null;
    private boolean isClosed = false;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    public BufferOutputStream(StreamBuffer buffer) {
        this.buffer = buffer;
        // Registering as a feeder keeps the buffer open; readers see end of file only after every
        // feeder has closed.
        this.buffer.addFeeder(this);
    }

    //**********************************************************************************************
    // INSTANCE METHODS
    //**********************************************************************************************
    public synchronized void close() throws IOException {
        // Close is not idempotent in effect: a second close calls removeFeeder again, which
        // removes nothing but notifies once more.
        this.isClosed = true;
        this.buffer.removeFeeder(this);
    }

    public synchronized void write(byte[] data, int offset, int len) throws IOException {
        if (this.isClosed == true) {
            throw new IOException("Stream is closed");
        }
        buffer.write(data, offset, len);
    }

    public synchronized void write(int b) throws IOException {
        if (this.isClosed == true) {
            throw new IOException("Stream is closed");
        }
        buffer.write(b);
    }
}
