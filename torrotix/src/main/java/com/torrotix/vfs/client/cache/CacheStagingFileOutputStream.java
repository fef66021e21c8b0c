package com.torrotix.vfs.client.cache;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a staging file in the cache's temp directory, creating that directory first, and
 * remembers whether it has been closed so the staging file is only committed once complete.
 */
class CacheStagingFileOutputStream extends FileOutputStream {

    private volatile boolean closed;

    CacheStagingFileOutputStream(File file) throws IOException {
        // Directory creation sits inside the super call, which must come first in a constructor.
        super(withParentDir(file));
    }

    private static File withParentDir(File file) throws IOException {
        IO.mkdirs(file.getParentFile());
        return file;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Set only after a successful close, so a failed close blocks commit.
        closed = true;
    }

    boolean isClosed() {
        return closed;
    }
}
