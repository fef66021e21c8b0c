package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Symbolic link helpers.
 */
public final class FileUtils {

    public static boolean isSymlink(File file) throws IOException {
        // Links are not followed. A missing file gives false, and the declared IOException is not
        // thrown here.
        return Files.isSymbolicLink(file.toPath());
    }

    /**
     * The target of the link as it is stored, or null when file is not a symbolic link.
     */
    public static String readlink(File file) throws IOException {
        return isSymlink(file) ? Files.readSymbolicLink(file.toPath()).toString() : null;
    }

    private FileUtils() {
    }
}
