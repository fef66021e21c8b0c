/*
 * Remote source of blob IDs and mappings for the node with the given local ID; the manager starts
 * and stops it.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.io.IOException;
import java.util.UUID;

public interface AsmConnector {

    public UUID getBlobId(UUID localId, UUID artifactSetId) throws IOException;

    public IDMappingReader getMappingReader(UUID localId) throws IOException;

    public void start();

    public void stop();

}
