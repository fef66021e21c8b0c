/*
 * Process-wide holder for one directory, set and read under the class lock so that updates are
 * visible across threads.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.File;

public class LegacyStageDirLookup {
    public static synchronized File get() {
        return directory;
    }

    public static synchronized void set(File dir) {
        directory = dir;
    }

    private LegacyStageDirLookup() {
        throw new UnsupportedOperationException();
    }

    private static File directory;
}
