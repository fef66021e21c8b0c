/*
 * Lister for Directories.INCLUDE_ALL with Symlinks.FOLLOW: traversal enters linked directories,
 * and every entry whose path resolves to something that exists is reported. A symbolic link is
 * rebuilt as a plain entry that carries its target's permissions.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeAllFollow extends FileListerBase {
    
    // Attributes.
    
    static final FileListerFactory FACTORY = new FileListerFactory() {
        @Override
        public FileListerIncludeAllFollow create(File base, FileFilter filter, PermissionReader permissionReader) 
                throws IOException {
            return new FileListerIncludeAllFollow(base, filter, permissionReader);
        }
        @Override
        public String implementationName() {
            return FileListerIncludeAllFollow.class.getName();
        }
    };

    
    // Constructors.
    
    FileListerIncludeAllFollow(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    
    // Methods.

    @Override
    protected boolean includeInList(TypedFile file) {
        // File.exists follows links, so a dangling link fails here, while directories, files and
        // working links pass.
        return file.translate(base()).exists();
    }


    @Override
    protected TypedFile normalize(TypedFile file) throws IOException {
        // The permission lookup canonicalizes the path, so the permissions come from the target
        // the link resolves to.
        if (file.type() == FileType.SYMLINK) {
            // Report the link as the file it points to.
            return TypedFile.createNoSymlinks(base(), file.path(), 
                    getPermissions(file));
        }
        return file;
    }


    @Override
    boolean isSymLinkAware() {
        return false;
    }
}
