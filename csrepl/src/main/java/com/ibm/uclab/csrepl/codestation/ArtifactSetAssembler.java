package com.ibm.uclab.csrepl.codestation;

/**
 * Consumes and merges several artifact sets into one.
 */
public interface ArtifactSetAssembler {
}
