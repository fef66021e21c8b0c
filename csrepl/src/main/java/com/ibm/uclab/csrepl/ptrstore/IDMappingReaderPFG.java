/*
 * Streams every mapping in the store group by group; it is used with a version 2 lock manager.
 * Each group is read in full, under its lock, when it is reached. Its mappings are then handed out
 * one per read() call, and empty groups are passed over. After the last group read() returns null,
 * and after close() it throws IOException.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Mapping reader, using page-file groups.
 */
class IDMappingReaderPFG implements IDMappingReader {
    // Instance
    private Iterator<? extends PageFileGroup> groupItr;
    private Iterator<IDMapping> mappingItr;
    private boolean closed;

    /** Constructor. */
    IDMappingReaderPFG(Collection<? extends PageFileGroup> groups) {
        groupItr = groups.iterator();
    }

    @Override
    public IDMapping read() throws IOException {
        if (closed) {
            throw new IOException("Reader closed");
        }
        return advance();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        groupItr = null;
        mappingItr = null;
    }

    /** Advance to the next mapping. */
    private IDMapping advance() throws IOException {
        if (groupItr == null) {
            // Reader closed
            return null;
        }

        while (true) {

            if (mappingItr == null) {
                // Advance to next group
                if (!groupItr.hasNext()) {
                    groupItr = null;
                    return null;
                }

                PageFileGroup g = groupItr.next();
                // The whole group is loaded at once, so its mappings form one snapshot taken under
                // a single lock.
                mappingItr = g.readAsList().iterator();
            }

            if (mappingItr.hasNext()) {
                // Use next mapping from this group
                return mappingItr.next();
            }

            // Advance to next group
            mappingItr = null;
        }
    }
}
