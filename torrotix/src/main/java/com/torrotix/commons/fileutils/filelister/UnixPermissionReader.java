/*
 * Reads Unix permissions for a file through the Unix helper and returns them as a one-element set,
 * or returns an empty set when not running on Unix.
 */
package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.Unix;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;

class UnixPermissionReader extends PermissionReader {
    private static final Logger log = Logger.getLogger(UnixPermissionReader.class);

    private final Unix unix;

    UnixPermissionReader() {
        this(new Unix());
    }

    UnixPermissionReader(Unix unix) {
        if (unix == null) {
            throw new NullPointerException("unix");
        }
        this.unix = unix;
    }

    @Override
    Set<?> getPermissions(File file) throws IOException {
        Set<?> permissions = Collections.emptySet();
        if (unix.isUnix()) {
            try {
                // Canonicalizing resolves symlinks, so the permissions read are those of the
                // link's target; if this step succeeds, the error message below names the
                // canonical path.
                file = file.getCanonicalFile();
                permissions = Collections.singleton(unix.getPermissions(file));
            }
            catch (IOException e) {
                // The original failure is kept as the cause, and the message adds the path.
                throw (IOException)new IOException("Unable to read permissions for " + file).initCause(e);
            }
        }
        else if (log.isDebugEnabled()) {
            log.debug("Skipping permissions reading for path" + file + ": not on unix");
        }
        return permissions;
    }
}
