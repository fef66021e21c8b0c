/*
 * Link to a peer blob manager: start, stop, and open a blob given the requester's id and the blob
 * id.
 */
package com.ibm.uclab.csrepl.bm;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public interface BmConnector {

    void start();

    void stop();

    InputStream openBlob(UUID localId, UUID blobId) throws IOException;
}
