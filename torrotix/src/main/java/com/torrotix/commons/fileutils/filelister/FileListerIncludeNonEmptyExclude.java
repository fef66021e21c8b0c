/*
 * Lists regular files always, never lists symlinks, and lists a directory only if it has at least
 * one child; normalize passes each entry through unchanged, so a symlink keeps its SYMLINK type
 * and is never resolved to its target.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Lister that leaves symlinks out without following them, and lists a directory only
 * when it has at least one child.
 */
final class FileListerIncludeNonEmptyExclude extends FileListerBase {
    /**
     * This factory lets callers build this lister through the shared factory interface;
     * implementationName reports the fully qualified class name.
     */
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeNonEmptyExclude create(File base, FileFilter filter, PermissionReader permissionReader)
                throws IOException {
            return new FileListerIncludeNonEmptyExclude(base, filter, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeNonEmptyExclude.class.getName();
        }

    };

    FileListerIncludeNonEmptyExclude(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        boolean result;
        if (file.type() == FileType.REGULAR) {
            result = true;
        }
        else if (file.type() == FileType.SYMLINK) {
            result = false;
        }
        else {
            // Any entry that is neither REGULAR nor SYMLINK is treated as a directory; list()
            // returns null when the path cannot be read or is not a directory, so an unreadable
            // directory is left out just like an empty one.
            String[] files = file.translate(base()).list();
            result = files != null && files.length > 0;
        }

        return result;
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
