package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * The CodestationService provides methods for 
 * managing artifact sets.
 */
public interface CodestationService {

    /**
     * Opens the identified file.
     * 
     * @param id  artifact set ID
     * @param path  file path
     * 
     * @return  file's metadata and stream 
     */
    public CodestationInputStream openFile(
        UUID id, String path)
    throws IOException;
    
    /**
     * Opens an artifact set for reading.
     * 
     * @param artifactSetId  artifact set ID
     * @param filter optional
     * 
     * @return  reader for retrieving files from the set
     */
    public ArtifactSetReader openArtifactSet(
        UUID artifactSetId, Filter filter)
    throws IOException;
    
    /**
     * Adds the contents of an artifact set to
     * a zip file.
     * 
     * @param id  artifact set ID
     * @param zip  target zip
     * @param pathPrefix path prefix to apply 
     *  (can be null for no path prefix)
     */
    public void addToZip(UUID id, ZipArchiveOutputStream zip, String pathPrefix)
    throws IOException;
    
    /**
     * Gets metadata about files in an artifact set without 
     * retrieving the actual file data.
     * 
     * @param artifactSetId  artifact set ID
     * @param filter  optional
     * 
     * @return  metadata of all artifact set files
     */
    public List<FileMetadata> getMetadata(
        UUID artifactSetId, Filter filter)
    throws IOException;
    
    /**
     * Deletes an artifact set. Once deleted, it 
     * can no longer be obtained.
     * 
     * @param artifactSetId  artifact set ID
     */
    public void deleteArtifactSet(UUID artifactSetId)
    throws IOException;
    
    /**
     * Creates a builder for populating an artifact 
     * set.
     * 
     * @param artifactSetId  artifact set ID
     */
    public ArtifactSetBuilder createBuilder(UUID artifactSetId)
    throws IOException;
    
    /**
     * Creates a new artifact set assembler for
     * consuming and merging multiple 
     * artifact sets.
     */
    public ArtifactSetAssembler createAssembler(
        ArtifactSetAssemblerOptions options) 
    throws IOException;
    
    /**
     * Determines if an artifact set is metadata-only.
     * 
     * @param artifactSetId  artifact set ID
     *  
     * @throws FileNotFoundException  
     *      if there is no artifact set with this ID
     */
    public boolean isMetadataOnly(UUID artifactSetId)
    throws IOException;
    
    /**
     * Creates a builder for populating a metadata-only 
     * artifact set.
     * 
     * @param artifactSetId  artifact set ID
     */
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId)
    throws IOException;
    
    /**
     * Determines the approximate additional space
     * consumed by a particular artifact set.
     * @return approximate additional bytes consumed 
     *  (or zero if unknown)
     */
    public long estimateDiskUsage(UUID artifactSetId)
    throws IOException;

    /**
     * Gets geographical tags associated with an artifact set.
     */
    public Set<String> getGeoTags(UUID artifactSetId)
    throws IOException;
    
    /**
     * Sets geographical tags associated with an artifact set.
     */
    public void setGeoTags(UUID artifactSetId, Collection<String> tags)
    throws IOException;
    
    /**
     * Starts the service.
     */
    public void start();
    
    /**
     * Stops the service.
     */
    public void stop();
}
