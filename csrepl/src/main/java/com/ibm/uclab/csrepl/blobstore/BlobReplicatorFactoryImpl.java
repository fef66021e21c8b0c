/*
 * Each create call builds a new BlobReplicatorImpl, passing the arguments through unchanged. No
 * instances are reused and no checks are made here.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BlobReplicatorFactoryImpl implements BlobReplicatorFactory {
    
    public BlobReplicator create(BlobStoreImpl store,
                                 UUID id,
                                 InputStream in,
                                 OutputStream out,
                                 long length) throws IOException {
        return new BlobReplicatorImpl(store, id, in, out, length);
    }
    
}
