package com.torrotix.codestation2.common.aggregate.streams;

import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Adapters from RandomAccessFile and InputStream to SeekableInputStream.
 */
public class SeekableInputStreams {
    public static SeekableInputStream adapt(RandomAccessFile file) {
        return new SeekableInputStreamRAF(file);
    }

    /**
     * Length is passed as -1, meaning unknown.
     */
    public static SeekableInputStream adapt(InputStream in) {
        return adapt(in, -1);
    }

    /**
     * Returns `in` itself if it is already a SeekableInputStream; otherwise wraps it in a
     * SeekableInputStream that only supports seeking forward.
     *
     * @param in the stream
     *
     * @param length the length of `in`, or -1.
     */
    public static SeekableInputStream adapt(InputStream in, long length) {
        // A stream that is already seekable is returned as is, keeping its own seek support.
        if (in instanceof SeekableInputStream)
            return ((SeekableInputStream) in);

        return new SeekableInputStreamIS(in, length);
    }

    /**
     * Only file-backed streams report open; every other kind returns false.
     */
    public static boolean isOpen(SeekableInputStream stream) {
        if (stream instanceof SeekableInputStreamRAF)
            return ((SeekableInputStreamRAF) stream).isOpen();

        return false;
    }

    /**
     * Holds static adapters only and must not be instantiated.
     */
    private SeekableInputStreams() {
        throw new UnsupportedOperationException();
    }
}
