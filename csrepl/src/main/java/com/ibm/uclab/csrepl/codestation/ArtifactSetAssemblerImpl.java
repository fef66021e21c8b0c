/*
 * Keeps the artifact set manager, blob manager, staging directory and options it is built with;
 * the constructor only stores them and creates nothing on disk.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;

import java.io.File;

/**
 * An assembler over the local managers, staging in its own temp directory.
 */
class ArtifactSetAssemblerImpl
implements ArtifactSetAssembler {

    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final File tempDir;
    private final ArtifactSetAssemblerOptions options;

    /**
     * Arguments are stored as given, with no null checks.
     */
    ArtifactSetAssemblerImpl(
        ArtifactSetManager asm, BlobManager bm, File tempDir, ArtifactSetAssemblerOptions options)
    {
        this.asm = asm;
        this.bm = bm;
        this.tempDir = tempDir;
        this.options = options;
    }
}
