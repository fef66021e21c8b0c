/*
 * Streams every mapping in the page directory one page file at a time; PtrStoreFS uses it when its
 * lock manager lacks version 2 support. The directory is listed once, at construction. advance()
 * then walks the names, skips any that are not page files or cannot be found, reads each page
 * under its page lock, and hands out that page's mappings before moving on. read() returns null
 * when all pages are done and throws once close() has been called.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Reader for the files in a pointer store.
 */
class IDMappingReaderImpl implements IDMappingReader {
    // Config
    private static final int PAGE_DIGIT_COUNT = 4;
    /**
     * This must match the page naming in PtrStoreFS: this prefix plus four hex digits.
     */
    private static final String PTRS_PREFIX = "ptrs-";

    // Instance
    private final PtrStoreFS store;

    /**
     * Names still to visit; null once exhausted or closed, after which advance() returns null.
     */
    private Iterator<String> nameItr;
    /**
     * Mappings of the current page; null means the next page must be loaded.
     */
    private Iterator<IDMapping> mappingItr;
    private boolean closed;

    /** Constructor. */
    IDMappingReaderImpl(PtrStoreFS store) {
        this.store = store;

        // File.list() returns null when the directory does not exist or cannot be read, which here
        // just means there are no mappings.
        String[] list = store.getPageDir().list();
        if (list == null) {
            nameItr = Collections.<String> emptyList().iterator();
        }
        else {
            nameItr = Arrays.asList(list).iterator();
        }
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
        nameItr = null;
        mappingItr = null;
    }

    /** Advance to the next mapping. */
    private IDMapping advance() throws IOException {
        if (nameItr == null) {
            // Reader closed
            return null;
        }

        while (true) {

            if (mappingItr == null) {
                // Advance to next file
                if (!nameItr.hasNext()) {
                    nameItr = null;
                    return null;
                }

                String name = nameItr.next();
                // Example: "ptrs-00ff" passes and becomes page 255, while "ptrs-ff" and
                // "ptrs-00ff.tmp" fail the length check.
                if (!isPage(name)) {
                    // Skip this invalid page
                    continue;
                }
                // A null result means the file could not be found when read, e.g. it was removed
                // after listing; an empty page yields an empty iterator and the loop moves on.
                mappingItr = read(name);
                if (mappingItr == null) {
                    // Skip this invalid page
                    continue;
                }
            }

            if (mappingItr.hasNext()) {
                // Use next mapping from this file
                return mappingItr.next();
            }

            // Advance to next file
            mappingItr = null;
        }
    }

    /** Check if name is a page-file. */
    private boolean isPage(String name) {
        if (name.length() != PTRS_PREFIX.length() + PAGE_DIGIT_COUNT) {
            return false;
        }

        if (!name.startsWith(PTRS_PREFIX)) {
            return false;
        }

        String num = name.substring(PTRS_PREFIX.length());
        for (int i = 0; i < num.length(); i++) {
            if (!isHex(num.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Read a mapping file. */
    private Iterator<IDMapping> read(String name) throws IOException {
        int page = getPageNumber(name);
        Map<UUID, IDMapping> ids;

        // The page lock is held only while the file is loaded; the returned iterator runs over the
        // already loaded map, so iterating needs no lock.
        store.lockByPage(page);
        try {
            File file = new File(store.getPageDir(), name);
            ids = store.read(file);
        }
        finally {
            store.unlockByPage(page);
        }

        if (ids == null) {
            return null;
        }
        return Collections.unmodifiableCollection(ids.values()).iterator();
    }

    private boolean isHex(char c) {
        return (('0' <= c && c <= '9') || ('a' <= c && c <= 'f') || ('A' <= c && c <= 'F'));
    }

    private int getPageNumber(String name) {
        return Integer.parseInt(name.substring(PTRS_PREFIX.length()), 16);
    }
}
