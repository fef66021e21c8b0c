package com.ibm.uclab.csrepl.ptrstore;

import java.util.UUID;

/**
 * Resource manager for the pointer store (version 2).
 * <p>
 * The interface is able to return lock indexes, and perform locking by those indexes.
 */
public interface PtrStoreLockManager2 extends PtrStoreLockManager {
    // API ----

    /** Get lock index for ID. */
    public int getLockIndexById(UUID artifactSetId);

    /** Get lock index for page. */
    public int getLockIndexByPage(int page);

    /** Lock by index. */
    public void lockByLockIndex(int lockIndex);

    /** Unlock by index. */
    public void unlockByLockIndex(int lockIndex);
}
