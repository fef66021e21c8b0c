package com.ibm.uclab.csrepl.codestation;

/**
 * An opaque handle to whatever metadata source we have in our specific case.
 */
public abstract class MetadataHandle {
    MetadataHandle() {
    }
}
