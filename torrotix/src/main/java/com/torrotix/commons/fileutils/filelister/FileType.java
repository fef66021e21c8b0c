/*
 * The three kinds an entry can have; each TypedFile subclass reports one from type().
 */
package com.torrotix.commons.fileutils.filelister;

public enum FileType {
    REGULAR, DIRECTORY, SYMLINK;
}
