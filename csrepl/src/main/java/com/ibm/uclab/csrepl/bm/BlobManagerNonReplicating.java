/*
 * Blob manager with no local storage: it pairs a BlobStoreNull with a required connector and opens
 * every blob straight from the peer. Because the connector is set in the constructor, inherited
 * addBlob calls always throw.
 */
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobStoreNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BlobManagerNonReplicating extends BlobManagerImpl {

    public BlobManagerNonReplicating(UUID id, BmConnector connector) {
        super(id, new BlobStoreNull());

        if (connector == null)
            throw new NullPointerException("connector");

        setConnector(connector);
    }

    @Override
    public InputStream openBlob(UUID blobId) throws IOException {
        UUID id = getId();
        BmConnector c = getConnector();

        return c.openBlob(id, blobId);
    }

}
