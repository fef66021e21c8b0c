/*
 * Opens one file of an artifact set by path, returning its stream along with metadata taken from
 * the same aggregate item. The path is sanitized and validated when the object is built. run()
 * looks the path up as given and, failing that, tries once more after repairing text that was
 * mis-decoded.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

class CodestationServiceImplOpenFile {
    
    private final ArtifactSetManager asm;
    private final BlobManager bm;
    
    private final UUID id;
    private final String path;
        
    CodestationServiceImplOpenFile(
        ArtifactSetManager asm, BlobManager bm, UUID id, String path)
    {
        // A path that fails validation is rejected with IllegalArgumentException before any
        // storage is touched.
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path");
        }
        
        this.asm = asm;
        this.bm = bm;
        this.id = id;
        this.path = path;
    }
        
    CodestationInputStream run()
    throws IOException {
        
        StreamFactory factory = new StreamFactoryArtifactSet(asm, bm, id);
        Aggregate aggr = new Aggregate(null, null, factory);
        
        //  try path as given  //
        
        AggregateInputStream in = aggr.read(this.path);
        
        //  retry with ISO-8859-1 bytes re-decoded as UTF-8  //
        
        if (in == null) {
            try {
                // Repairs UTF-8 text that was read as Latin-1: "Ã©" encodes to bytes C3 A9, which
                // decode as UTF-8 to "é". Any exception here leaves in null, so the lookup ends in
                // FileNotFoundException below.
                String p = new String(path.getBytes("ISO-8859-1"), "UTF-8");
                in = aggr.read(p);
            }
            catch (Exception swallow) {}
        }
        
        if (in == null) {
            throw new FileNotFoundException(String.format(
                "No file for path: artifactSetId=%s, path=%s", 
                id, path));
        }
        
        return new CodestationInputStream(in, new FileMetadata(in.getItem()));
    }
}
