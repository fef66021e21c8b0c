/*
 * Opens a seekable input stream for a given path string.
 */
package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;

public interface StreamFactory {
    SeekableInputStream openInput(String path) throws IOException;
}
