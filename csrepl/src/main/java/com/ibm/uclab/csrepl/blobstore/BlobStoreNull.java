/*
 * Answers every query as if the blob were absent: reads give null, an empty list, false or 0, and
 * both add methods throw UnsupportedOperationException instead of returning an ID. Removal, start
 * and stop do nothing, so lifecycle calls need no order.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * Store that keeps nothing: it holds no blobs, refuses new ones and starts no replication, so a
 * blob manager over it always asks its connector.
 */
public class BlobStoreNull implements BlobStore {
    /**
     * Throws before touching src, so the caller still owns the stream and must close it.
     */
    @Override
    public UUID addBlob(InputStream src) throws IOException {
        throw new UnsupportedOperationException("Blob store disabled");
    }

    @Override
    public UUID addBlob(BlobInputSource src) throws IOException {
        throw new UnsupportedOperationException("Blob store disabled");
    }

    @Override
    public InputStream openBlob(UUID blobId) throws IOException {
        // Null, not an exception, reports the missing blob, so callers must check for it.
        return null;
    }

    @Override
    public BlobMetadata getBlobMeta(UUID blobId) throws IOException {
        return null;
    }

    @Override
    public Iterable<BlobMetadata> getAllBlobMeta() throws IOException {
        return Collections.emptyList();
    }

    @Override
    public boolean hasBlob(UUID blobId) {
        return false;
    }

    @Override
    public boolean startReplication(UUID blobId, BlobSource src) throws IOException {
        return false;
    }

    @Override
    public boolean replicate(UUID blobId, BlobSource src) throws IOException {
        return false;
    }

    @Override
    public void removeBlob(UUID blobId) throws IOException {
    }

    /**
     * False means nothing was pruned, matching the 0 bytes estimateDiskUsage reports.
     */
    @Override
    public boolean pruneBlob(UUID blobId, long lastAccessed) throws IOException {
        return false;
    }

    @Override
    public long estimateDiskUsage(UUID id) throws IOException {
        return 0;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
