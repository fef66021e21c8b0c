/*
 * Reduces a delegate's permission views for regular files to one synthesized Unix mode: 0644 plus
 * whatever execute bits the delegate reports. Anything that is not a regular file gets an empty
 * set, and the delegate is not consulted for it. FileListerBuilder wraps a best-effort reader in
 * this class, so read failures there also produce an empty set.
 */
package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class FileExecuteOnlyPermissionReader extends PermissionReader {

    private final PermissionReader delegate;
    
    
    // Constructor.
    
    FileExecuteOnlyPermissionReader(PermissionReader delegate) {
        if (delegate == null) {
            throw new NullPointerException("delegate");
        }
        this.delegate = delegate;
    }


    // Abstract methods.

    @Override
    Set<?> getPermissions(File file) throws IOException {
        Set<?> result = Collections.emptySet();
        // File.isFile follows symbolic links, so a link to a regular file is treated as that file.
        if (file.isFile()) {
            Set<?> permissions = delegate.getPermissions(file);
            // If several views are Unix permissions, the last one processed decides the result.
            for (Object view : permissions) {
                if (view instanceof UnixPermissions) {
                    final int READ = 0644;
                    // Example: user and group execute set gives 0644 | 0100 | 010 = 0754; no
                    // execute bits leaves 0644.
                    int mode = READ;
                    UnixPermissions perms = (UnixPermissions) view;
                    if (perms.isUserExecutable()) {
                        mode |= 0100;
                    }
                    if (perms.isGroupExecutable()) {
                        mode |= 010;
                    }
                    if (perms.isOtherExecutable()) {
                        mode |= 01;
                    }
                    if (mode != 0) {
                        perms = UnixPermissions.createFromNumeric(mode, "", "");
                        result = Collections.singleton(perms);
                    }
                }
            }
        }
        return result;
    }
}
