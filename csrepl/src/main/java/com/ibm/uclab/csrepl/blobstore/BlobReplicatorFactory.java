/*
 * Creates a BlobReplicator for one blob of a BlobStoreImpl from its id, source and destination
 * streams, and length.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

interface BlobReplicatorFactory {
    BlobReplicator create(BlobStoreImpl store,
                          UUID id,
                          InputStream in,
                          OutputStream out,
                          long length) throws IOException;
}
