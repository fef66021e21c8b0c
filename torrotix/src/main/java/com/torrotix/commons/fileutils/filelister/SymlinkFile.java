/*
 * Entry for a symbolic link that holds the link's target text next to the entry path; its
 * permission views are always empty.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.util.Collections;

class SymlinkFile extends TypedFile {
    private final String linkPath;

    SymlinkFile(String path, String linkPath) {
        super(path, Collections.emptySet());

        if (linkPath == null) {
            throw new NullPointerException("linkPath");
        }

        // convert link path to forward slashes
        linkPath = linkPath.replace('\\', '/');
        linkPath = linkPath.replace(File.separatorChar, '/');

        this.linkPath = linkPath;
    }

    public String linkPath() {
        return linkPath;
    }

    public FileType type() {
        return FileType.SYMLINK;
    }

    @Override
    public String toString() {
        return super.toString() + " -> " + linkPath();
    }
}
