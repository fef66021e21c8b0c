/*
 * Entry for a path that is neither a directory nor a link; it has no link target, so linkPath
 * returns null.
 */
package com.torrotix.commons.fileutils.filelister;

import java.util.Set;

class RegularFile extends TypedFile {
    RegularFile(String path, Set<?> permissionViews) {
        super(path, permissionViews);
    }

    public String linkPath() {
        return null;
    }

    public FileType type() {
        return FileType.REGULAR;
    }
}
