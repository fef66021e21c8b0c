package com.ibm.uclab.csrepl.codestation;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The content of one artifact set entry together with its metadata. Closing it closes the content
 * stream.
 */
public class CodestationInputStream
extends FilterInputStream {

    /**
     * Fixed at construction; reading or closing the content does not change it.
     */
    private final FileMetadata meta;

    public CodestationInputStream(InputStream data, FileMetadata meta) {
        super(data);
        this.meta = meta;
    }

    public FileMetadata getMeta() {
        return meta;
    }
}
