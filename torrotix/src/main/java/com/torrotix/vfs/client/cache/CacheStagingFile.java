/*
 * Collects the content for one cache entry in a temporary file, then either moves it into the
 * Cache under the identifier or discards it. The caller writes through getStream, closes that
 * stream, then calls commit; abort closes the stream and deletes the file instead. The lock guards
 * only the committed and aborted flags, so exactly one of commit or abort does its file work, and
 * only once, while the slow I/O runs outside the lock.
 */
package com.torrotix.vfs.client.cache;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class CacheStagingFile {
    
    
    //******************************************************************************
    // Data Members

    private final Object lock = new Object();
    private final File file;
    private final byte[] identifier;
    private final Cache cache;
    
    private final CacheStagingFileOutputStream stream;
    
    private boolean committed;
    private boolean aborted;
    
    
    //******************************************************************************
    // Construction
    
    CacheStagingFile(File file, byte[] identifier, Cache cache) throws IOException {
        Check.nonNull(file, "file");
        Check.nonNull(identifier, "identifier");
        Check.nonNull(cache, "cache");
        
        this.file = file;
        // Cloned so that later changes to the caller's array cannot alter the key used at commit.
        this.identifier = identifier.clone();
        this.cache = cache;
        
        this.stream = new CacheStagingFileOutputStream(file);
    }
    
    public OutputStream getStream() {
        return this.stream;
    }
    
    
    //******************************************************************************
    // Instance Methods
    
    public void commit() throws IOException {
        // Checked before the lock, so committing an open stream fails without setting any flag and
        // a later abort still cleans up.
        if (!stream.isClosed()) {
            throw new IllegalStateException("Stream not closed");
        }
        
        boolean committing = false;
        synchronized (lock) {
            if (aborted) {
                throw new IllegalStateException("Aborted");
            }
            // A second commit after a successful one returns without caching again.
            if (!committed) {
                committed = true;
                committing = true;
            }
        }
        if (committing) {
            try {
                cache.cache(file, identifier);
            }
            catch (IOException e) {
                // committed is set, so a later abort does nothing: the staged file goes here
                file.delete();
                throw e;
            }
        }
        
    }

    public void abort() {
        boolean aborting = false;
        synchronized (lock) {
            // Abort after a commit, or a second abort, does nothing.
            if (!aborted && !committed) {
                aborted = true;
                aborting = true;
            }
        }
        
        if (aborting) {
            IO.closeNoThrow(stream);
            file.delete();
        }
    }
}
