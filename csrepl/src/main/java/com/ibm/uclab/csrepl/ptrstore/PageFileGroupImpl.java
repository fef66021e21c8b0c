/*
 * Holds the page files that share one lock index and reads them together while that index is
 * locked. Groups sort by lock index, the order in which PtrStoreFS returns them.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * File group, for use with lock-manager, version 2.
 */
class PageFileGroupImpl implements PageFileGroup, Comparable<PageFileGroupImpl> {
    // Config
    private final PtrStoreFS store;
    private final int lockIndex;
    private final List<File> files;

    /** Constructor. */
    PageFileGroupImpl(PtrStoreFS store, int lockIndex, List<File> files) {
        this.store = store;
        this.lockIndex = lockIndex;
        // The list is copied so that later changes to the caller's list do not alter the group.
        this.files = new ArrayList<File>(files);
    }

    @Override
    public List<IDMapping> readAsList() throws IOException {
        List<IDMapping> mappings = new ArrayList<IDMapping>();
        // One lock covers every file in the group, so all of them are read as one set; files that
        // cannot be found are skipped.
        store.lockByLockIndex(lockIndex);
        try {
            for (File file : files) {
                Map<UUID, IDMapping> ids = store.read(file);
                if (ids != null) {
                    mappings.addAll(ids.values());
                }
            }
        }
        finally {
            store.unlockByLockIndex(lockIndex);
        }

        return Collections.unmodifiableList(mappings);
    }

    @Override
    public int compareTo(PageFileGroupImpl other) {
        // Explicit comparisons, rather than subtraction, cannot overflow.
        if (lockIndex < other.lockIndex) {
            return -1;
        }
        if (lockIndex == other.lockIndex) {
            return 0;
        }
        return 1;
    }
}
