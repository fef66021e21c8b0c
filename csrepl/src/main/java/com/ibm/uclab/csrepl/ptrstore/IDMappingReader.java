package com.ibm.uclab.csrepl.ptrstore;

import java.io.Closeable;
import java.io.IOException;

/**
 * A reader for artifact set and blob ID mappings.
 */
public interface IDMappingReader extends Closeable {
    // API ----

    /** Read the next input. */
    public IDMapping read() throws IOException;
}
