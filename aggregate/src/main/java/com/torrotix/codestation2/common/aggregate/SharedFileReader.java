/*
 * Serves positional reads from one seekable stream shared by several users and counts how many
 * users hold it. It remembers the current offset and seeks only when a read asks for a different
 * one. The first incref sets the offset to 0 and enables reads; until then, reads return -1. The
 * last decref closes the stream.
 */
package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;

import java.io.Closeable;
import java.io.IOException;

class SharedFileReader {

    private SeekableInputStream in;
    private long position;
    private int refcnt;

    SharedFileReader(SeekableInputStream in) {
        this.in = in;
        this.position = -1;
    }

    int pread(long pos)
    throws IOException {
        if (in == null)
            throw new IOException("stream closed");
        if (position == -1)
            return -1;
        // Sequential reads need no seek: after 100 bytes are read at offset 0, a read at offset
        // 100 continues directly.
        if (pos != position) {
            in.seek(pos);
            position = pos;
        }
        int b = in.read();
        if (b != -1)
            position++;
        return b;
    }

    int pread(byte[] b, long pos)
    throws IOException {
        return pread(b, 0, b.length, pos);
    }

    int pread(byte[] b, int off, int len, long pos)
    throws IOException {
        if (in == null)
            throw new IOException("stream closed");
        if (position == -1)
            return -1;
        if (pos != position) {
            in.seek(pos);
            position = pos;
        }
        int count = in.read(b, off, len);
        if (count != -1)
            position += count;
        return count;
    }

    void incref()
    throws IOException {
        if (refcnt == 0)
            position = 0;
        refcnt++;
    }

    void decref()
    throws IOException {
        if (refcnt == 0)
            throw new IllegalStateException();
        refcnt--;
        // When the count reaches 0 the stream is released and closed, and later reads throw
        // "stream closed".
        if (refcnt <= 0) {
            Closeable stream = in;
            in = null;
            position = -1;
            if (stream != null)
                stream.close();
        }
    }

}
