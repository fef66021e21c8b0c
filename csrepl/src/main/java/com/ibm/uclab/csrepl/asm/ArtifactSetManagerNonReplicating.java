/*
 * Connected manager over a PtrStoreNull. It requires a connector and disables cleanup, replication
 * and background synchronization, regardless of setReplicationEnabled or
 * setBackgroundSynchronizationEnabled.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreNull;

import java.util.UUID;

public class ArtifactSetManagerNonReplicating extends ArtifactSetManagerImpl {

    public ArtifactSetManagerNonReplicating(
            UUID id, BlobManager bm, AsmConnector connector) {
        super(id, new PtrStoreNull(), bm);
        if (connector == null) {
            throw new NullPointerException("connector");
        }
        // Set before start, so start0 starts this connector.
        setConnector(connector);
    }

    @Override
    boolean isCleanupEnabled() {
        return false;
    }

    @Override
    boolean isReplicationEnabled() {
        return false;
    }

    @Override
    boolean isBackgroundSynchronizationEnabled() {
        return false;
    }

}
