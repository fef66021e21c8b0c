/*
 * Permission reader that returns an empty set for every file without touching the file system.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.util.Collections;
import java.util.Set;

class NullPermissionReader extends PermissionReader {
    @Override
    Set<?> getPermissions(File file) {
        return Collections.emptySet();
    }

}
