package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * BlobStore allows large blobs of data to be stored.
 */
public interface BlobStore {
    
    /**
     * Adds a new blob
     * @param src blob data source
     * @return an ID for the new blob
     * @throws IOException error reading from the source InputStream
     */
    UUID addBlob(InputStream src) throws IOException;
    
    /**
     * Adds a new blob
     * @param src blob data source
     * @return an ID for the new blob
     * @throws IOException error reading from the source
     */
    UUID addBlob(BlobInputSource src) throws IOException;
    
    /**
     * Opens an existing blob for reading
     * @param blobId the blob ID
     * @return InputStream to read the blob data
     * @throws IOException error
     */
    InputStream openBlob(UUID blobId) throws IOException;
    
    /**
     * Perform a metadata lookup
     * @param blobId the blob ID
     * @return the blob metadata
     * @throws IOException error
     */
    BlobMetadata getBlobMeta(UUID blobId) throws IOException;
    
    /**
     * Get all blob metadata
     * @return Iterable of BlobMetadata for all blobs in the store
     * @throws IOException error
     */
    Iterable<BlobMetadata> getAllBlobMeta() throws IOException;
    
    /**
     * Check if a blob exists in this store
     * @param blobId the blob ID
     * @return true if the blob exists
     */
    boolean hasBlob(UUID blobId);
    
    /**
     * Starts a new replication operation.
     * @param blobId the blob ID
     * @param src the data source for the blob
     * @return true if a new blob was created, false
     * if the blob already existed
     * @throws IOException error
     */
    boolean startReplication(UUID blobId, BlobSource src) throws IOException;
    
    /**
     * Perform replication
     * @param blobId the blob ID
     * @param src the data source for the blob
     * @return true if a new blob was created, false
     * if the blob already existed
     * @throws IOException error
     */
    boolean replicate(UUID blobId, BlobSource src) throws IOException;
    
    /**
     * Deletes a blob
     * @param blobId the blob ID
     * @throws IOException error
     */
    void removeBlob(UUID blobId) throws IOException;
    
    /**
     * Conditionally deletes a blob if it has not been accessed since the
     * given last-access time.
     * @param blobId the ID of the blob to prune
     * @param lastAccessed the blob's last-access time when it was chosen
     * @return true if the blob was pruned, false if it is still hot
     * @throws IOException error
     */
    boolean pruneBlob(UUID blobId, long lastAccessed) throws IOException;
    
    /**
     * Estimates disk usage of a blob
     * @param id blob UUID
     * @return bytes on disk
     * @throws IOException error
     */
    long estimateDiskUsage(UUID id) throws IOException;
    
    /**
     * Starts the store
     */
    void start();
    
    /**
     * Stops the store
     */
    void stop();
}
