package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of blob data for replication.
 */
public interface BlobSource {
    /**
     * @return an InputStream for the blob data
     * @throws IOException error
     */
    InputStream get() throws IOException;
}
