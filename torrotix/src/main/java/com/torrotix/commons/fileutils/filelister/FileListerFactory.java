/*
 * Builds a FileLister from a base, a filter and a permission reader, and names its implementation
 * for logging.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

interface FileListerFactory {
    public FileLister create(File base, FileFilter acceptor, PermissionReader reader) throws IOException;
    public String implementationName();
}
