package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Seekable stream over a random-access file, with no buffering of its own, so position() is
 * always the file pointer. Closing it closes the file.
 */
final class SeekableInputStreamRAF
extends SeekableInputStream {
    private final RandomAccessFile file;

    private boolean open = true;

    /** The file length when the stream was closed; length() still answers after close. */
    private long closedLength;

    SeekableInputStreamRAF(RandomAccessFile file) {
        this.file = file;
    }

    synchronized boolean isOpen() {
        return open;
    }

    /** {@inheritDoc} */
    public synchronized void close() throws IOException {
        if (open) {
            // The length is read before closing, because a closed file can no longer report it.
            closedLength = file.length();
            open = false;
            file.close();
        }
    }

    /** {@inheritDoc} */
    public synchronized void seek(long position) throws IOException {
        file.seek(position);
    }

    /** {@inheritDoc} */
    public synchronized long position() throws IOException {
        return file.getFilePointer();
    }

    /** {@inheritDoc} */
    public synchronized long length() throws IOException {
        return open ? file.length() : closedLength;
    }

    /** {@inheritDoc} */
    public synchronized int read() throws IOException {
        return file.read();
    }

    /** {@inheritDoc} */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    /** {@inheritDoc} */
    public synchronized long skip(long n) throws IOException {
        long pos = file.getFilePointer();
        // Clamped to the range 0 to remaining bytes: a negative n skips nothing and the pointer
        // never passes the end, e.g. length 10, pointer 8, n 5 skips 2.
        n = Math.max(0, Math.min(n, file.length() - pos));
        file.seek(pos + n);
        return n;
    }

    /** {@inheritDoc} */
    public synchronized int available() throws IOException {
        // Remaining bytes, floored at 0 when the pointer lies past the end and capped at
        // Integer.MAX_VALUE so the cast cannot overflow.
        return (int) Math.max(0, Math.min(file.length() - file.getFilePointer(), Integer.MAX_VALUE));
    }
}
