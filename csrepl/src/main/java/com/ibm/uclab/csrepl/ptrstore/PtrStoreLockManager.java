package com.ibm.uclab.csrepl.ptrstore;

import java.util.UUID;

/**
 * Resource manager for the pointer store.
 */
public interface PtrStoreLockManager {
    // API ----

    /** Lock by ID. */
    public void lockById(UUID artifactSetId);

    /** Unlock by ID. */
    public void unlockById(UUID artifactSetId);

    /** Lock by page. */
    public void lockByPage(int page);

    /** Unlock by page. */
    public void unlockByPage(int page);

    /** Start. */
    public void start();

    /** Stop. */
    public void stop();
}
