/*
 * Declares an input stream that reports its position and length and can be repositioned.
 */
package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream
extends InputStream {
    public abstract void seek(long position) throws IOException;

    public abstract long position() throws IOException;

    public abstract long length() throws IOException;
}
