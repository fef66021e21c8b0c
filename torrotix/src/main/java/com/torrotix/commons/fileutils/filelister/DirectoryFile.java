/*
 * TypedFile for a directory entry: it reports type DIRECTORY and, having no link target, a null
 * link path.
 */
package com.torrotix.commons.fileutils.filelister;

import java.util.Set;

class DirectoryFile extends TypedFile {
    
    // Constructor.

    DirectoryFile(String path, Set<?> permissionViews) {
        super(path, permissionViews);
    }
    
    
    // Public methods.
    
    @Override
    public String linkPath() {
        return null;
    }

    @Override
    public FileType type() {
        return FileType.DIRECTORY;
    }
}
