/*
 * Lister for Directories.EXCLUDE with Symlinks.EXCLUDE: it reports only entries typed REGULAR, so
 * directories, symbolic links and any other types are dropped. Symlink-aware traversal never
 * enters linked directories. Matching entries are returned as created.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerExcludeExclude extends FileListerBase {
    
    // Attributes.
    
    static final FileListerFactory FACTORY = new FileListerFactory() {
        @Override
        public FileListerExcludeExclude create(File base, FileFilter filter, PermissionReader permissionReader) 
                throws IOException {
            return new FileListerExcludeExclude(base, filter, permissionReader);
        }
        @Override
        public String implementationName() {
            return FileListerExcludeExclude.class.getName();
        }
    };
    
    
    // Constructors.
    
    FileListerExcludeExclude(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    
    // Methods.

    @Override
    protected boolean includeInList(TypedFile file) {
        // Equality with REGULAR rejects every other FileType value.
        return file.type() == FileType.REGULAR;
    }


    @Override
    protected TypedFile normalize(TypedFile file) {
        return file;
    }
    
    
    @Override
    boolean isSymLinkAware() {
        // True selects the traversal filter that refuses to descend through symbolic links.
        return true;
    }
}
