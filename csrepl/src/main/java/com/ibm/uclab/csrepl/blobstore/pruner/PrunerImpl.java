package com.ibm.uclab.csrepl.blobstore.pruner;

import com.ibm.uclab.csrepl.blobstore.BlobMetadata;
import com.ibm.uclab.csrepl.blobstore.BlobMetadataList;
import com.ibm.uclab.csrepl.blobstore.BlobStore;

import java.io.IOException;
import java.util.List;

/**
 * Prunes blobs that fall past maxSize bytes in Limiter's ordering. A negative maxSize disables
 * pruning.
 */
public class PrunerImpl implements Pruner {

    private final long maxSize;

    public PrunerImpl(long maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[maxSize=" + maxSize +"]";
    }

    @Override
    public PruneResult prune(BlobStore store) throws IOException {
        /*    
         * Acquire metadata for all blobs
         */
        if (maxSize < 0L)
            return new PruneResult(0L, 0L);

        // Limiter sorts this list in place.
        List<BlobMetadata> meta = new BlobMetadataList();
        for (BlobMetadata m: store.getAllBlobMeta()) {
            meta.add(m);

            /*
             * If we have been interrupted
             * return no work as done
             */
            if (Thread.currentThread().isInterrupted())
                return new PruneResult(0L, 0L);
        }

        /*
         * Limit ourselves to maxSize
         */
        Limiter limiter = new Limiter(meta, maxSize);
        // This is a subList view of meta.
        List<BlobMetadata> toRemove = limiter.getToRemove();

        /*
         * Make sure that toRemove has its own backing
         */
        toRemove = new BlobMetadataList(toRemove);

        long blobsPruned = 0L; 
        long bytesPruned = 0L; 

        /*
         * Prune elements beyond maxSize
         */
        for (BlobMetadata m: toRemove) {
            // A blob is counted only when pruneBlob reports success. If an interrupt comes during
            // collection nothing is pruned; if it comes here, the partial counts are returned.
            if (store.pruneBlob(m.getId(), m.getLastAccessed())) {
                blobsPruned += 1L;
                bytesPruned += m.getLength();
            }

            /*
             * If we have been interrupted
             * return the work we have done
             */
            if (Thread.currentThread().isInterrupted())
                break;
        }

        return new PruneResult(blobsPruned, bytesPruned);
    }
}
