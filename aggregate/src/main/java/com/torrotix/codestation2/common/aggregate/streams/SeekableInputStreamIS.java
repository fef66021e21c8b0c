/*
 * Wraps a plain InputStream to give forward-only seeking. seek only records a target position. The
 * next read skips the wrapped stream up to that target, then reads, and both positions advance
 * together. Seeking behind bytes already consumed makes the next read throw. If skipping stalls
 * before the target, reads report end of stream.
 */
package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;
import java.io.InputStream;

final class SeekableInputStreamIS
extends SeekableInputStream {
    private final InputStream in;
    private final long length;

    /**
     * readPosition counts bytes actually consumed from in, while seekPosition is the position
     * callers see and may run ahead of it.
     */
    private long readPosition;
    private long seekPosition;

    /**
     * Constructor.
     *
     * @param in an input stream.
     *
     * @param length the length of `in`, or -1 if unknown.
     */
    SeekableInputStreamIS(InputStream in, long length) {
        if (length < -1)
            throw new IllegalArgumentException("invalid length: " + length);

        this.in = in;
        this.length = length;
    }

    /** {@inheritDoc} */
    public void close() throws IOException {
        in.close();
    }

    /** {@inheritDoc} */
    public synchronized void seek(long position) throws IOException {
        if (position < 0)
            throw new IOException("Invalid seek position: " + position);

        // Nothing is skipped here, so a position past the end or behind readPosition is only
        // detected on the next read.
        seekPosition = position;
    }

    /** {@inheritDoc} */
    public synchronized long position() throws IOException {
        return seekPosition;
    }

    /** {@inheritDoc} */
    public long length() throws IOException {
        return length;
    }

    /** {@inheritDoc} */
    public synchronized int read() throws IOException {
        if (!trySynchronizeReadPositionAndSeekPosition())
            return -1;

        assert readPosition == seekPosition;

        int n = in.read();

        if (n > -1) {
            ++readPosition;
            ++seekPosition;
        }

        return n;
    }

    /** {@inheritDoc} */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (!trySynchronizeReadPositionAndSeekPosition())
            return -1;

        assert readPosition == seekPosition;

        int n = in.read(b, off, len);

        // Positions advance only when n > 0, so -1 at end of stream or 0 for len 0 leaves both
        // unchanged.
        if (n > 0) {
            readPosition += n;
            seekPosition += n;
        }

        return n;
    }

    /** @return true if successfully seeked, false if stream is past EOF */
    private boolean trySynchronizeReadPositionAndSeekPosition() throws IOException {
        if (seekPosition < readPosition)
            throw new IOException("Seek before last byte read not supported");

        if (seekPosition > readPosition) {
            advanceReadPositionToSeekPosition();

            if (seekPosition > readPosition)
                return false;
        }

        return true;
    }

    private void advanceReadPositionToSeekPosition() throws IOException {
        if (seekPosition > readPosition) {
            long len = seekPosition - readPosition;
            long prevN = -1;

            while (len > 0) {
                long n = in.skip(len);
                readPosition += n;
                len -= n;

                // Stops after two zero-length skips in a row. For example, seeking to 100 in a
                // 60-byte stream leaves readPosition at 60, so the caller returns false.
                if (n == 0 && prevN == 0)
                    break;

                prevN = n;
            }
        }
    }
}
