package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * Manages local and remote views of all artifact sets on a node, maintaining
 * their overall ID-to-BID mapping. All changes to an artifact ID to blob ID
 * mapping should flow through this layer.
 */
public interface ArtifactSetManager {

    public UUID getId();

    public UUID getBlobId(UUID artifactSetId) throws IOException;

    public void setBlobId(UUID artifactSetId, UUID blobId) throws IOException;

    public Set<String> getGeoTags(UUID artifactSetId) throws IOException;

    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags)
            throws IOException;

    public void removeBlobId(UUID artifactSetId) throws IOException;

    /**
     * Returns null when the swap happened, otherwise the blob ID actually found, so a caller can
     * retry with that value as the new expectation.
     */
    public UUID compareAndSetBlobId(
            UUID artifactSetId, UUID expectedBlobId, UUID updateBlobId)
            throws IOException;

    /**
     * Returns null when the removal happened, otherwise the blob ID actually found.
     */
    public UUID compareAndRemoveBlobId(UUID artifactSetId, UUID expectedBlobId)
            throws IOException;

    public long estimateDiskUsage(UUID artifactSetId) throws IOException;

    public IDMappingReader getMappingReader() throws IOException;

    public void start();

    public void stop();

}
