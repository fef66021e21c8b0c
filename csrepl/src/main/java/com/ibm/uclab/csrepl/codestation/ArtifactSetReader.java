package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;

/**
 * Reads the entries of an artifact set one at a time, each as its metadata and its content.
 */
public interface ArtifactSetReader {

    /**
     * Returns the next entry, or null at the end of the set. The previous entry's stream must be
     * closed first.
     */
    public CodestationInputStream read()
    throws IOException;

    /**
     * Closes only the underlying reader. Streams returned by read() are closed by the caller.
     */
    public void close()
    throws IOException;
}
