/*
 * Lists the metadata of an artifact set's items without reading their data. The set's table blob
 * ID comes from the artifact set manager, and the blob is opened through the blob manager. An
 * ItemTableScanner then walks the items, keeping those whose path passes the optional filter.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.ItemTableScanner;
import com.torrotix.codestation2.common.aggregate.PathFilter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class CodestationServiceImplGetMetadata {

    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final UUID id;
    private final PathFilter filter;
    
    CodestationServiceImplGetMetadata(
        ArtifactSetManager asm, BlobManager bm, UUID id, Filter filter) {
        this.asm = asm;
        this.bm = bm;
        this.id = id;
        
        // A null filter, or one that accepts everything, is stored as null so run() skips the
        // per-item check.
        if (filter == null) {
            this.filter = null;
        }
        else {
            PathFilter pf = filter.toPathFilter();
            if (pf.isAcceptAll()) {
                pf = null;
            }
            
            this.filter = pf;
        }
    }
        
    public List<FileMetadata> run() 
    throws IOException {
        InputStream table = getTableBlob();
        try {
            List<FileMetadata> result = new ArrayList<FileMetadata>();
            
            ItemTableScanner scanner = new ItemTableScanner(table);
            
            AggregateItem item;
            // An empty table gives an empty list, not an exception.
            while ((item = scanner.read()) != null) {
                if (filter != null) {
                    if (!filter.accept(item.getPath())) {
                        continue;
                    }
                }
                
                result.add(new FileMetadata(item));
            }
            
            return result;
        }
        finally {
            // The table stream is closed even when scanning throws.
            table.close();
        }
    }
    
    private InputStream getTableBlob() 
    throws IOException { 
        UUID tableId = asm.getBlobId(id);
        // Two distinct failures lead to FileNotFoundException: no table ID is recorded for the
        // set, or the blob manager cannot open the blob for that ID.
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
