/*
 * Lister for Directories.INCLUDE_NON_EMPTY with Symlinks.AS_LINK: non-directories, links included,
 * are always reported, while a directory is kept only if listing it yields at least one name.
 * Entries are returned unchanged, and traversal skips linked directories.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeNonEmptyAsLink extends FileListerBase {
    
    // Attributes.
    
    static final FileListerFactory FACTORY = new FileListerFactory() {
        @Override
        public FileListerIncludeNonEmptyAsLink create(File base, FileFilter filter, PermissionReader permissionReader) 
                throws IOException {
            return new FileListerIncludeNonEmptyAsLink(base, filter, permissionReader);
        }
        @Override
        public String implementationName() {
            return FileListerIncludeNonEmptyAsLink.class.getName();
        }
    };

    
    // Constructors.
    
    FileListerIncludeNonEmptyAsLink(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    
    // Methods.

    @Override
    protected boolean includeInList(TypedFile file) {
        if (file.type() != FileType.DIRECTORY) {
            return true;
        }
        // File.list returns null for an unreadable directory or on I/O error; that counts as empty
        // and drops the directory. Names hidden by the patterns still count here.
        String[] files = file.translate(base()).list();
        return files != null && files.length > 0;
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
