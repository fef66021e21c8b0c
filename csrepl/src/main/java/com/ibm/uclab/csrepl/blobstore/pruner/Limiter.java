/*
 * Splits a list of blob metadata into a prefix to keep and a suffix to remove under a byte budget.
 * The list is sorted in place in the reverse of BlobMetadata.byLastAccess() order, once, on the
 * first getter call. Both getters return subList views of that same list.
 */
package com.ibm.uclab.csrepl.blobstore.pruner;

import com.ibm.uclab.csrepl.blobstore.BlobMetadata;

import java.util.Collections;
import java.util.List;

class Limiter {

    private List<BlobMetadata> list;
    private long maxSize;
    private int splitIndex;

    Limiter(List<BlobMetadata> list, long maxSize) {
        this.list = list;
        this.maxSize = maxSize;
        splitIndex = -1;
    }

    public List<BlobMetadata> getToKeep() {
        split();
        return list.subList(0, splitIndex);
    }

    public List<BlobMetadata> getToRemove() {
        split();
        return list.subList(splitIndex, list.size());
    }

    private void split() {
        if (splitIndex != -1)
            return;

        Collections.sort(list, Collections.reverseOrder(BlobMetadata.byLastAccess()));

        int i = 0;
        long runningSize = 0L;
        for (BlobMetadata lm: list) {
            runningSize += lm.getLength();
            // The cut is at the first blob that pushes the running total past maxSize, and later
            // smaller blobs are not tried. With maxSize 100 and lengths 40, 50, 30, the totals are
            // 40, 90, 120, so splitIndex is 2.
            if (runningSize > maxSize) {
                splitIndex = i;
                return;
            }
            i++;
        }
        splitIndex = i;
    }
}
