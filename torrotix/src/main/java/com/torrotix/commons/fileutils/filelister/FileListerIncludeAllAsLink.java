/*
 * Lister for Directories.INCLUDE_ALL with Symlinks.AS_LINK: every entry accepted by the pattern
 * filter is reported unchanged, whatever its type, including empty directories and symbolic links.
 * Being symlink-aware, traversal does not descend through linked directories, so their contents
 * are never listed.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeAllAsLink extends FileListerBase {
    
    // Attributes.
    
    static final FileListerFactory FACTORY = new FileListerFactory() {
        @Override
        public FileListerIncludeAllAsLink create(File base, FileFilter filter, PermissionReader permissionReader) 
                throws IOException {
            return new FileListerIncludeAllAsLink(base, filter, permissionReader);
        }
        @Override
        public String implementationName() {
            return FileListerIncludeAllAsLink.class.getName();
        }
    };

    
    // Constructors.
    
    FileListerIncludeAllAsLink(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    
    // Methods.

    @Override
    protected boolean includeInList(TypedFile file) {
        // No type check is made here: the pattern filter applied during traversal is the only
        // selection.
        return true;
    }


    @Override
    protected TypedFile normalize(TypedFile file) {
        return file;
    }


    @Override
    boolean isSymLinkAware() {
        return true;
    }
}
