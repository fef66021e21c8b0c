package com.ibm.uclab.csrepl.blobstore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Copies one blob into the store; run() and doReplicate() perform the copy.
 */
interface BlobReplicator extends Runnable {
    
    UUID getId();
    
    InputStream open() throws IOException;
    /**
     * Returns an estimate of the bytes that replication will need in tempFile.
     */
    long estimateDiskUsage(DiskUsageEstimator estimator, File tempFile)
        throws IOException;
    
    void doReplicate() throws IOException;
}
