package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.util.Check;

/**
 * Metadata is taken from the FileMetadata passed to the constructor. It should
 * be suitable to return on every call to getMeta, either a copy of it or an
 * immutable instance.
 */
class MetadataSourceFileMetadata extends MetadataSource {
    MetadataSourceFileMetadata(FileMetadata meta) {
        Check.nonNull(meta);
        this.meta = meta;
    }

    @Override
    FileMetadata getMeta() {
        return meta;
    }

    private final FileMetadata meta;
}
