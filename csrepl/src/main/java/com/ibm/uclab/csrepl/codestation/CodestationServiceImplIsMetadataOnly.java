/*
 * Answers whether an artifact set is metadata-only by opening its table blob and asking an
 * ItemTableScanner, without reading any item data.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.ItemTableScanner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

class CodestationServiceImplIsMetadataOnly {

    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final UUID id;
    
    CodestationServiceImplIsMetadataOnly(
        ArtifactSetManager asm, BlobManager bm, UUID id) 
    {
        this.asm = asm;
        this.bm = bm;
        this.id = id;
    }
        
    public boolean run() 
    throws IOException {
        InputStream table = getTableBlob();
        try {
            ItemTableScanner scanner = new ItemTableScanner(table);
            // The table stream is closed in the finally block whichever way this returns.
            return scanner.isMetaOnly();
        } 
        finally {
            table.close();
        }
    }
    
    private InputStream getTableBlob() 
    throws IOException { 
        // A missing table ID and a blob that cannot be opened both surface as
        // FileNotFoundException naming the set.
        UUID tableId = asm.getBlobId(id);
        if (tableId == null) {
            throw new FileNotFoundException(
                "No files for artifact set: " + id);
        }
        
        InputStream in = bm.openBlob(tableId);
        if (in == null) {
            throw new FileNotFoundException(String.format(
                "No table for artifact set: artifactSetId=%s tableId=%s", 
                id, tableId));
        }
        
        return in;
    }
}
