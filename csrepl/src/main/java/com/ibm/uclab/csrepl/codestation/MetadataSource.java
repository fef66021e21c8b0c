package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;

/**
 * An opaque source of metadata for some file.
 */
public abstract class MetadataSource {
    MetadataSource() {
    }

    abstract FileMetadata getMeta() throws IOException;
}
