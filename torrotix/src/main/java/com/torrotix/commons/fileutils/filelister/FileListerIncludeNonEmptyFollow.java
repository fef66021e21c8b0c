/*
 * Lister that resolves symlinks: normalize turns each SYMLINK entry into a regular or directory
 * entry judged by what the link points to, and includeInList then checks the resolved target,
 * keeping files and keeping directories with at least one child.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeNonEmptyFollow extends FileListerBase {
    static final FileListerFactory FACTORY = new FileListerFactory() {
        public FileListerIncludeNonEmptyFollow create(File base, FileFilter filter, PermissionReader permissionReader)
                throws IOException {
            return new FileListerIncludeNonEmptyFollow(base, filter, permissionReader);
        }

        public String implementationName() {
            return FileListerIncludeNonEmptyFollow.class.getName();
        }

    };

    FileListerIncludeNonEmptyFollow(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    @Override
    protected boolean includeInList(TypedFile file) {
        boolean result;

        File actualFile = file.translate(base());
        // isFile follows links, so a link to a file counts as a file; for a dangling link isFile
        // is false and list() returns null, so it is left out.
        if (actualFile.isFile()) {
            result = true;
        }
        else {
            String[] files = actualFile.list();
            result = files != null && files.length > 0;
        }

        return result;
    }

    @Override
    protected TypedFile normalize(TypedFile file) throws IOException {
        TypedFile result;

        if (file.type() == FileType.SYMLINK) {
            // createNoSymlinks tests isDirectory on the target, so a link to a directory becomes a
            // DIRECTORY entry and anything else a REGULAR one, carrying the permission views from
            // getPermissions.
            result = TypedFile.createNoSymlinks(base(), file.path(), getPermissions(file));
        }
        else {
            result = file;
        }

        return result;
    }

    @Override
    boolean isSymLinkAware() {
        return false;
    }
}
