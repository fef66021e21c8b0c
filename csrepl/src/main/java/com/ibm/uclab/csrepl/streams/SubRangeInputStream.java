package com.ibm.uclab.csrepl.streams;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * An InputStream that returns a max of maxLength bytes.
 * 
 */
public class SubRangeInputStream extends InputStream {
    // the start and max length of the range of data we are responsible for supplying
    private final long maxLength;
    private final long offset;
    
    // the actual stream we are reading from
    private final InputStream in;
    
    // our position within the range; -1 until the underlying stream
    // has been moved to the offset
    private long position;
    /**
     * Constructor.
     * @param in - the actual InputStream where the data is coming from.
     * @param offset - the starting offset of the data to be supplied by this stream
     * @param maxLength - this stream will return EOF after supplying this many bytes of data.
     */
    public SubRangeInputStream(InputStream in, long offset, long maxLength) {
        this.offset = offset;
        this.maxLength = maxLength;
        this.in = in;
        this.position = -1;
    }
    
    /**
     * Returns remaining bytes left until we hit maxlength
     */
    private long remaining() {
        // Before initPosition() position is -1, so this would exceed maxLength by one; callers
        // call initPosition() first.
        return maxLength - position;
    }

    /**
     * Initializes the starting position of the stream
     */
    private void initPosition() throws IOException {
        // Moving to offset is deferred to the first read.
        if (position == -1) {
            if (in instanceof SeekableInputStream) {
                ((SeekableInputStream)in).seek(offset);
            }
            else {
                // skip() may skip fewer bytes than asked, so bytes are read until the offset or the
                // end of the stream.
                IOUtils.skip(in, offset);
            }
            position = 0;
        }
    }
    /**
     * {@inheritDoc}
     * @see java.io.InputStream#read()
     */
    @Override
    public synchronized int read() throws IOException {
        initPosition();
        if (remaining() <= 0) {
            return -1;
        }
        int b = in.read();
        if (b != -1) {
            position++;
        }
        return b;
    }

    /**
     * {@inheritDoc}
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        initPosition();
        if (remaining() <= 0) {
            return -1;
        }
        // Caps the request to what is left in the range; since len is an int, the narrowing cast
        // cannot overflow.
        int n = (int)Math.min(remaining(), len);
        int r = in.read(b, off, n);
        if (r != -1) {
            // position counts only bytes actually returned, so a short read leaves the rest of the
            // range to read later.
            position += r;
        }
        return r;
    }
    
    /**
     * {@inheritDoc}
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        this.in.close();
    }
}
