/*
 * Contract for a node's blob manager: adding blobs, opening them locally or with fallback to a
 * peer, starting replication in plain and Sync variants, removing local copies, estimating disk
 * use, and start/stop control.
 */
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public interface BlobManager {

    UUID getId();

    UUID addBlob(InputStream in) throws IOException;

    UUID addBlob(BlobInputSource in) throws IOException;

    void removeBlobLocal(UUID blobId) throws IOException;

    InputStream openBlob(UUID blobId) throws IOException;

    InputStream openBlobLocal(UUID blobId) throws IOException;

    void replicateBlob(UUID blobId) throws IOException;

    void replicateBlobSync(UUID blobId) throws IOException;

    InputStream replicateAndOpenBlob(UUID blobId) throws IOException;

    long estimateDiskUsage(UUID id) throws IOException;

    void start();

    void stop();
}
