/*
 * Hands the file over by renaming it into place and falls back to the inherited copy when renameTo
 * fails. Streaming to an OutputStream is inherited unchanged and always copies.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.File;
import java.io.IOException;

/**
 * A file data source that IS to be moved.
 */
public class BlobInputSourceFileMove extends BlobInputSourceFileCopy {
    
    public BlobInputSourceFileMove(File file) {
        super(file);
    }
    
    @Override
    public void writeTo(File destination) throws IOException {
        File file = getFile();
        // renameTo can fail, for example across filesystems; after the fallback copy the source
        // file still exists.
        if (!file.renameTo(destination)) {
            super.writeTo(destination);
        }
    }
}
