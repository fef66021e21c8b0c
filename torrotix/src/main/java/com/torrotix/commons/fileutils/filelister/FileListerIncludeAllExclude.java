/*
 * Lister for Directories.INCLUDE_ALL with Symlinks.EXCLUDE: it reports every entry except those
 * typed SYMLINK, so directories, empty or not, appear alongside regular files. Symlink-aware
 * traversal keeps linked directories from being entered, so nothing beneath a link is reported.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeAllExclude extends FileListerBase {
    
    // Attributes.
    
    static final FileListerFactory FACTORY = new FileListerFactory() {
        @Override
        public FileListerIncludeAllExclude create(File base, FileFilter filter, PermissionReader permissionReader) 
                throws IOException {
            return new FileListerIncludeAllExclude(base, filter, permissionReader);
        }
        @Override
        public String implementationName() {
            return FileListerIncludeAllExclude.class.getName();
        }
    };

    
    // Constructors.
    
    FileListerIncludeAllExclude(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    
    // Methods.

    @Override
    protected boolean includeInList(TypedFile file) {
        return file.type() != FileType.SYMLINK;
    }
    

    @Override
    protected TypedFile normalize(TypedFile file) {
        return file;
    }


    @Override
    boolean isSymLinkAware() {
        // True selects the traversal filter that refuses directories which are symbolic links.
        return true;
    }
}
