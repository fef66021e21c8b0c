/*
 * Lister for Directories.EXCLUDE with Symlinks.AS_LINK: it reports every entry whose type is not
 * DIRECTORY, so symbolic links show up as link entries. Because it is symlink-aware, traversal
 * does not descend into linked directories. Entries are returned exactly as created.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerExcludeAsLink extends FileListerBase {
    
    // Attributes.
    
    static final FileListerFactory FACTORY = new FileListerFactory() {
        @Override
        public FileListerExcludeAsLink create(File base, FileFilter filter, PermissionReader permissionReader) 
                throws IOException {
            return new FileListerExcludeAsLink(base, filter, permissionReader);
        }
        @Override
        public String implementationName() {
            return FileListerExcludeAsLink.class.getName();
        }
    };
    
    
    // Constructors.
    
    FileListerExcludeAsLink(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    
    // Methods.

    @Override
    protected boolean includeInList(TypedFile file) {
        return file.type() != FileType.DIRECTORY;
    }


    @Override
    protected TypedFile normalize(TypedFile file) {
        return file;
    }
    
    
    @Override
    boolean isSymLinkAware() {
        // Returning true makes FileListerBase traverse with the filter that skips directories
        // which are symbolic links.
        return true;
    }
}
