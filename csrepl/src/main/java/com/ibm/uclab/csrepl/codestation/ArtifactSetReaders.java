/*
 * Static factories for ArtifactSetReader: one backed by a multipart stream, or one that yields no
 * artifacts.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.io.InputStream;

public final class ArtifactSetReaders {
    
    public static ArtifactSetReader empty() {
        return new Empty();
    }
    
    public static ArtifactSetReader fromMultipart(
        InputStream in, String boundary) 
    {
        return new ArtifactSetReaderMultipart(in, boundary);
    }
    
    private ArtifactSetReaders() 
    {
        throw new UnsupportedOperationException();
    }
    
    
    /**
     * read() returns null as if the set were empty until close() is called; after that read()
     * throws IOException.
     */
    private static class Empty 
    implements ArtifactSetReader {

        private boolean closed;
        
        Empty() {}
        
        @Override
        public CodestationInputStream read() 
        throws IOException {
            if (closed) { throw new IOException("Reader closed"); }
            return null;
        }

        @Override
        public void close() 
        throws IOException {
            closed = true;
        }
    }
}
