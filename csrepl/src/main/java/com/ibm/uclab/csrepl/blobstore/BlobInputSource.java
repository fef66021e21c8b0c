package com.ibm.uclab.csrepl.blobstore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A resource for storing into the blob store.
 */
public interface BlobInputSource {
    /**
     * Writes the whole content to the given file; a subclass may consume the source in doing so.
     */
    void writeTo(File file) throws IOException;
    void writeTo(OutputStream out) throws IOException;
    InputStream getInputStream() throws IOException;
}
