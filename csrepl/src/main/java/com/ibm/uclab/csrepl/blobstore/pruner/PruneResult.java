/*
 * Immutable count of blobs and bytes removed by one prune pass. The constructor rejects negative
 * values with IllegalArgumentException, so both getters return zero or more.
 */
package com.ibm.uclab.csrepl.blobstore.pruner;

public class PruneResult {
    private final long blobsPruned;

    private final long bytesPruned;

    public PruneResult(long blobsPruned, long bytesPruned) {
        if (blobsPruned < 0L)
            throw new IllegalArgumentException("blobsPruned: " + blobsPruned);
        if (bytesPruned < 0L)
            throw new IllegalArgumentException("bytesPruned: " + bytesPruned);

        this.blobsPruned = blobsPruned;
        this.bytesPruned = bytesPruned;
    }

    public long getBlobsPruned() {
        return blobsPruned;
    }

    public long getBytesPruned() {
        return bytesPruned;
    }
}
