package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.lifecycle.LifecycleStoppedException;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.ItemTableScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Performs blob cleanup, removing dangling blobs
 * in the local blob store.
 */
class BlobCleanup
implements Runnable {
    private static final Logger log = 
        Logger.getLogger(BlobCleanup.class);
    
    /**
     * Blob manager.
     */
    private final BlobManager bm;
    /**
     * Old table blob ID.
     */
    private final UUID oldBlobId;
    /**
     * New table blob ID.
     */
    private final UUID newBlobId;
    
    /**
     * Creates a new instance.
     * @param oldBlobId old blob ID
     * @param newBlobId new blob ID
     * @param bm blob manager
     */
    BlobCleanup(final BlobManager bm,
            final UUID oldBlobId, final UUID newBlobId) {
        this.bm = bm;
        this.oldBlobId = oldBlobId;
        this.newBlobId = newBlobId;
    }
    
    public void run() {
        try {
            if ((oldBlobId == null) && (newBlobId == null)) {
                return;
            }
            
            // When the mapping did not change, nothing is removed, because the old blob is still
            // in use.
            if ((newBlobId != null) && newBlobId.equals(oldBlobId)) {
                return;
            }
            
            Set<UUID> newTableIds = null;
            if (newBlobId != null) {
                // The new table is replicated before reading, so its data blob IDs are known. Any
                // blob it shares with the old table is then kept.
                newTableIds = getUUIDs(newBlobId, 
                    bm.replicateAndOpenBlob(newBlobId));
            }
            
            Set<UUID> oldTableIds = null;
            if (oldBlobId != null) {
                oldTableIds = getUUIDs(oldBlobId, bm.openBlobLocal(oldBlobId));
            }
            
            // If the old table is unreadable or not local, or a new table is given but cannot be
            // read, the old data blobs are left in place, but the old table blob itself is still
            // removed.
            if ((oldTableIds != null) && ((newBlobId == null) || (newTableIds != null))) {
                if (newTableIds != null) {
                    // Only data blobs no longer referenced by the new table are deleted. Old {A,B}
                    // and new {B,C} removes only A.
                    oldTableIds.removeAll(newTableIds);
                }
                for (UUID id : oldTableIds) {
                    bm.removeBlobLocal(id);
                }
            }
            
            if (oldBlobId != null) {
                bm.removeBlobLocal(oldBlobId);
            }
        } catch (LifecycleStoppedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Stopped", e);
            }
        } catch (IOException e) {
            log.error("Blob cleanup failed: oldBlobId=" + oldBlobId + 
                ", newBlobId=" + newBlobId, e);
        }
    }
    
    /**
     * Reads the data blob IDs referenced by a table blob.
     * @param blobId table blob ID
     * @param in table blob content
     * @return set, or {@code null} if no content or an error occurs
     * @throws IOException if an I/O error occurs
     */
    private Set<UUID> getUUIDs(final UUID blobId, final InputStream in)
    throws IOException {
        // A missing blob yields null, meaning unknown, not an empty set. An empty set would delete
        // every old data blob.
        if (in == null) {
            return null;
        }
        
        try {
            try {
                Set<UUID> ids = new HashSet<UUID>();
                ItemTableScanner sc = new ItemTableScanner(in);
                for (AggregateItem i; (i = sc.read()) != null;) {
                    String name = i.getDataFileName();
                    if (Aggregate.isSpecialDataFile(name)) {
                        continue;
                    }
                    UUID id = toUUID(name);
                    if (id != null) {
                        ids.add(id);
                    }
                }
                return ids;
            } catch (IOException e) {
                log.error("Error reading table: blob=" + blobId, e);
                return null;
            }
        } finally {
            in.close();
        }
    }
    
    /**
     * Converts a blob ID string to a UUID.
     * @param s blob ID string
     * @return ID, or {@code null} if invalid
     */
    private UUID toUUID(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed before parsing. An invalid name is logged and
            // skipped.
            s = s.trim();
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            log.error("Invalid blob ID: " + s, e);
            return null;
        }
    }
}
