package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Wraps another reader so that a failed permission read costs only the permissions of that file,
 * not the whole listing.
 */
class BestEffortPermissionReader extends PermissionReader {

    private static final Logger log = Logger.getLogger(BestEffortPermissionReader.class);
    
    private final PermissionReader delegate;
    
    
    // Constructor.
    
    /**
     * Creates an instance.  The permissions are read from a delegate
     * PermissionReader.  If an IOException is encountered when reading
     * permissions, then an empty collection is returned.
     * 
     * @param delegate the delegate PermissionReader.
     * 
     * @exception NullPointerException if delegate is null.
     */
    BestEffortPermissionReader(PermissionReader delegate) {
        if (delegate == null) {
            throw new NullPointerException("delegate");
        }
        this.delegate = delegate;
    }
    
    
    // Methods.

    @Override
    Set<?> getPermissions(File file) throws IOException {
        try {
            return delegate.getPermissions(file);
        }
        catch (IOException e) {
            // The guard avoids building the message string when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Non-fatal error reading permission for " + file, e);
                }
            // An empty set means "no permission views", the same result a reader gives when it
            // reports nothing.
            return Collections.emptySet();
        }
    }
}
