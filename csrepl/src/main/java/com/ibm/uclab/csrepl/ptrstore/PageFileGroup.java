package com.ibm.uclab.csrepl.ptrstore;

import java.io.IOException;
import java.util.List;

/**
 * File group.
 */
interface PageFileGroup {
    // API ----

    /** Read page files in this group. */
    public List<IDMapping> readAsList() throws IOException;
}
