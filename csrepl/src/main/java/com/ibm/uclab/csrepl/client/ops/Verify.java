/*
 * Checks the files in a destination against the metadata of a single artifact set without changing
 * them. run downloads the set's metadata through the base class. verify then compares each entry
 * with its local file, logs each result and counts failures in failureCount, which getFailureCount
 * reports after run.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.FileMetadata;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Verify
extends DownloadBase {
    
    
    /*----------------------------------------------------------------
     * STATIC
     *--------------------------------------------------------------*/
    private static final Logger log
            = Logger.getLogger(Verify.class);
    
    
    /*----------------------------------------------------------------
     * INSTANCE
     *--------------------------------------------------------------*/
    // out
    protected int failureCount;
    
    
    /*----------------------------------------------------------------
     * BEAN METHODS
     *--------------------------------------------------------------*/
    public Verify(CodestationClient client, File destination, UUID artifactSetId) {
        // The single id is wrapped in a one-element list because the base class takes a list of
        // sets.
        super(
                client,
                destination, 
                Collections.singletonList(artifactSetId));
    }
    
    
    /*----------------------------------------------------------------
     * MAIN
     *--------------------------------------------------------------*/
    @Override
    public void run()
    throws IOException {
        downloadMetadata();
        verify();
    }

    
    /*----------------------------------------------------------------
     * BEAN METHODS
     *--------------------------------------------------------------*/
    public int getFailureCount() {
        // failureCount is never reset, so calling run twice adds the failures of both passes.
        return failureCount;
    }
    
    
    /*----------------------------------------------------------------
     * POST-METADATA DOWNLOAD PROCESSING
     *--------------------------------------------------------------*/
    private void verify()
    throws IOException {
        log.info("Verifying files in " + destination.getAbsolutePath());
        
        // meta is the list filled by downloadMetadata, so run must call that first.
        for (FileMetadata m : meta) {
            
            File f = toFile(m);
            VerifyResult r = verify(f, m);
            
            if (r.isOK()) {
                log.info("Success: " + r.getPath());
            }
            else {
                // Every non-OK result counts once, whatever its kind.
                ++failureCount;
                log.info("Fail: " + r.getMessage() + ": " + r.getPath());
                if (r.getDetail() != null) {
                    log.info("      " + r.getDetail());
                }
            }
        }
    }
}
