/*
 * Reads at most length bytes from an underlying stream as one section. Reaching the end of the
 * source before length bytes are read throws, and closing skips any unread bytes. The source is
 * never closed, so after close it sits just past this section, ready for the next one.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.InputStream;

class SectionInputStream
extends InputStream {
    
    private final int type;
    private InputStream in;
    private long length;
    private long remaining;
    
    SectionInputStream(int type, InputStream in, long length) {
        this.type = type;
        this.in = in;
        this.length = length;
        this.remaining = length;
    }
    
    public int getType() {
        return type;
    }
    
    public synchronized long getLength() {
        return length;
    }
    
    public synchronized long getRemaining() {
        return remaining;
    }
    
    public synchronized boolean isOpen() {
        return (in != null);
    }
    
    @Override
    public synchronized int read()
    throws IOException {
        if (in == null)
            throw new IOException("stream closed");
        // Once the section is used up, -1 is returned even if the source holds more data.
        if (remaining <= 0)
            return -1;
        int b = in.read();
        if (b != -1)
            remaining--;
        if (b == -1 && remaining > 0)
            throw new IOException("stream truncated: expected " + remaining + " more bytes to read but reached the end of the stream");
        return b;
    }
    
    @Override
    public int read(byte[] b)
    throws IOException {
        return read(b, 0, b.length);
    }
    
    @Override
    public synchronized int read(byte[] b, int off, int len)
    throws IOException {
        if (in == null)
            throw new IOException("stream closed");
        if (remaining <= 0)
            return -1;
        // The request is capped at the bytes left in the section. With 10 remaining and a
        // 4096-byte buffer, at most 10 bytes are requested from the source.
        len = (int) Math.min(remaining, len);
        int n = in.read(b, off, len);
        if (n != -1)
            remaining -= n;
        if (n == -1 && remaining > 0)
            throw new IOException("stream truncated: expected " + remaining + " more bytes to read but reached the end of the stream");
        return n;
    }
    
    @Override
    public synchronized void close()
    throws IOException {
        // The rest of the section is drained instead of closing the source, so the next read of
        // the source starts after this section.
        if (in != null) {
            byte[] buf = new byte[4096];
            while (read(buf) != -1);
            in = null;
            remaining = 0;
        }
    }
    
}
