/*
 * Implements the service by first checking that the lifecycle is active on every call, then
 * delegating to the artifact set manager, the blob manager or a helper object built for that call
 * alone. The Lifecycle turns start() and stop() into start0 and stop0. start0 starts the blob
 * manager before the artifact set manager, and stop0 stops them in the reverse order. A null stage
 * directory disables every operation that builds or assembles a set, since each of those needs its
 * own temporary directory under it.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;

public class CodestationServiceImpl
implements CodestationService {

    private static final Logger log =
        Logger.getLogger(CodestationServiceImpl.class);
    
    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final File stageDir;
    private final Lifecycle lifecycle;
    
    /**
     * stageDir may be null; when given it is made absolute so later temporary directories do not
     * depend on the working directory at the time they are used.
     */
    public CodestationServiceImpl(
        ArtifactSetManager asm, BlobManager bm, File stageDir) 
    {
        if (stageDir != null) { 
            stageDir = stageDir.getAbsoluteFile(); 
        }
        
        // The listener routes lifecycle transitions to start0 and stop0, and the checkActive guard
        // in each API method reads this same lifecycle's state.
        lifecycle  = new Lifecycle(this, new LifecycleEventListener() {
            @Override public void onStart() { start0(); }
            @Override public void onStop()  { stop0(); }
        });
        
        this.asm = asm;
        this.bm = bm;
        this.stageDir = stageDir;
    }
    
    @Override 
    public String toString() {
        // Simple class name, used as the prefix of the start and stop debug messages.
        return getClass().getSimpleName();
    }
    
    //  API  //
    
    @Override 
    public void start() {
        lifecycle.start();
    }
    
    @Override 
    public void stop() {
        lifecycle.stop();
    }
    
    @Override 
    public CodestationInputStream openFile(
        UUID id, String path) 
    throws IOException {
        // Guard shared by every API method: the lifecycle decides whether the service may be used
        // now, before any lookup happens.
        lifecycle.checkActive();
        return new CodestationServiceImplOpenFile(
            asm, bm, id, path).run();
    }
    
    @Override 
    public ArtifactSetReader openArtifactSet(
        UUID id, Filter filter) 
    throws IOException {
        lifecycle.checkActive();
        return new ArtifactSetReaderImpl(
            asm, bm, id, filter);
    }
    
    @Override 
    public void addToZip(
        UUID id, ZipArchiveOutputStream zip, String pathPrefix) 
    throws IOException {
        lifecycle.checkActive();
        new CodestationServiceImplAddToZip(
            asm, bm, id, zip, pathPrefix).run();
    }
   
    @Override
    public List<FileMetadata> getMetadata(
        UUID artifactSetId, Filter filter) 
    throws IOException {
        lifecycle.checkActive();
        return new CodestationServiceImplGetMetadata(
            asm, bm, artifactSetId, filter).run();
    }
    
    @Override 
    public void deleteArtifactSet(UUID artifactSetId)
    throws IOException {
        lifecycle.checkActive();
        // Goes through the artifact set manager alone; the blob manager is not called here.
        asm.removeBlobId(artifactSetId);    
    }
    
    @Override 
    public ArtifactSetBuilder createBuilder(UUID artifactSetId)
    throws IOException {
        lifecycle.checkActive();
        
        // Without a stage directory, local builds are refused outright rather than staged anywhere
        // else.
        if (stageDir == null) { 
            throw new UnsupportedOperationException(
                "Local creation disabled"); 
        }
        
        File tempDir = createTempStageDir();
        // false marks a full builder; createMetadataOnlyBuilder passes true to the same
        // constructor.
        return new ArtifactSetBuilderImpl(
            asm, bm, artifactSetId, tempDir, false);
    }
    
    @Override 
    public ArtifactSetAssembler createAssembler(
        ArtifactSetAssemblerOptions options) 
    throws IOException {
        lifecycle.checkActive();
        
        if (stageDir == null) {
            throw new UnsupportedOperationException(
                "Local creation disabled");
        }
        
        File tempDir = createTempStageDir();
        return new ArtifactSetAssemblerImpl(
            asm, bm, tempDir, options);
    }
    
    @Override 
    public boolean isMetadataOnly(UUID artifactSetId)
    throws IOException {
        lifecycle.checkActive();
        return new CodestationServiceImplIsMetadataOnly(
            asm, bm, artifactSetId).run();
    }
    
    @Override 
    public ArtifactSetBuilder createMetadataOnlyBuilder(
        UUID artifactSetId) 
    throws IOException {
        lifecycle.checkActive();
        
        if (stageDir == null) {
            throw new UnsupportedOperationException(
                "Local creation disabled");
        }
        
        File tempDir = createTempStageDir();
        return new ArtifactSetBuilderImpl(
            asm, bm, artifactSetId, tempDir, true);
    }
    
    @Override
    public long estimateDiskUsage(UUID artifactSetId) 
    throws IOException {
        lifecycle.checkActive();
        
        long size = asm.estimateDiskUsage(artifactSetId);
        // The manager signals an unknown size with -1, which is reported as 0, as the interface
        // documents for the unknown case.
        if (size == -1) { size = 0; }
        return size;
    }
    
    @Override 
    public Set<String> getGeoTags(UUID artifactSetId)
    throws IOException {
        lifecycle.checkActive();
        
        return asm.getGeoTags(artifactSetId);
    }
  
    @Override 
    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags)
    throws IOException {
        lifecycle.checkActive();
                
        asm.setGeoTags(artifactSetId, geoTags);
    }
    
    //  PRIVATE  //
    
    private void start0() {
        // The blob manager starts first, so it is already running when the artifact set manager
        // starts.
        bm.start();
        asm.start();
        
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");
        }
    }
    
    private void stop0() {
        // Reverse of start0: the artifact set manager stops before the blob manager.
        asm.stop();
        bm.stop();
        
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");
        }
    }
    
    /**
     * Each call names a fresh random-UUID subdirectory of stageDir, such as stageDir/<uuid>;
     * building the File object does not create the directory on disk.
     */
    private File createTempStageDir() {
        return new File(
            stageDir, UUID.randomUUID().toString()).getAbsoluteFile();
    }
}
