package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.fileutils.filelister.FileLister;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adds or replaces entries of an artifact set; nothing is visible until commit().
 */
public interface ArtifactSetBuilder {

    /**
     * Adds every file the lister lists, read from the lister's base.
     */
    public void addFromLister(FileLister lister)
    throws IOException;

    /**
     * Adds one entry. The content is null for a directory and for a metadata-only entry; a
     * symlink's content is its target.
     */
    public void addItem(FileMetadata meta, InputStream content)
    throws IOException;

    /**
     * Makes every added entry visible at once. After this call, further adds and commit() throw,
     * and abort() does nothing.
     */
    public void commit()
    throws IOException;

    /**
     * Drops what was added. Does nothing after commit().
     */
    public void abort()
    throws IOException;

    /**
     * True when entries are stored as metadata only, without their content.
     */
    public boolean isMetadataOnly();
}
