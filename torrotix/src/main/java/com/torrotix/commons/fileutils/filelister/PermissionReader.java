/*
 * Reads a file's permission views as a set of objects; subclasses may fail with IOException.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.Set;

abstract class PermissionReader {
    abstract Set<?> getPermissions(File file) throws IOException;
}
