/*
 * Removes blobs from a BlobStore and reports how many blobs and bytes went.
 */
package com.ibm.uclab.csrepl.blobstore.pruner;

import com.ibm.uclab.csrepl.blobstore.BlobStore;

import java.io.IOException;

public interface Pruner {

    PruneResult prune(BlobStore store) throws IOException;
}
