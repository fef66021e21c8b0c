/*
 * Lister for Directories.EXCLUDE with Symlinks.FOLLOW: traversal is not symlink-aware, so linked
 * directories are entered. An entry is kept when its resolved path is a regular file. A kept
 * symbolic link is rebuilt as a plain entry whose permissions come from the canonical target.
 */
package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.logging.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

final class FileListerExcludeFollow extends FileListerBase {

    private static final Logger log = Logger.getLogger(FileListerExcludeFollow.class);
    
    // Attributes.
    
    static final FileListerFactory FACTORY = new FileListerFactory() {
        @Override
        public FileListerExcludeFollow create(File base, FileFilter filter, PermissionReader permissionReader) 
                throws IOException {
            return new FileListerExcludeFollow(base, filter, permissionReader);
        }
        @Override
        public String implementationName() {
            return FileListerExcludeFollow.class.getName();
        }
    };
    

    // Constructors.
    
    FileListerExcludeFollow(File base, FileFilter filter, PermissionReader permissionReader) throws IOException {
        super(base, filter, permissionReader);
    }

    
    // Methods.

    @Override
    protected boolean includeInList(TypedFile file) {
        File translated = file.translate(base());
        // File.isFile follows links, so a link to a regular file passes, while directories, links
        // to directories and dangling links fail.
        boolean result = translated.isFile();
        LogUtil.logTrace(log, "includeInList: file=" + translated.getAbsoluteFile() + ", result=" + result);
        return result;
    }


    @Override
    protected TypedFile normalize(TypedFile file) throws IOException {
        // getPermissions(TypedFile) canonicalizes the path first, so the permissions read belong
        // to the link target rather than to the link.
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
