/*
 * Copies an artifact set's table blob to the local server, then each data blob the table lists,
 * one blocking replicateBlobSync call at a time. The table is read with ItemTableScanner, and
 * special data file names are skipped. A failure ends the run and is logged rather than thrown.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.lifecycle.LifecycleStoppedException;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.ItemTableScanner;

import java.io.InputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Performs blob replication to this server
 * so that it can be accessed locally.
 */
class BlobReplication 
implements Runnable {
    private static final Logger log = 
        Logger.getLogger(BlobReplication.class);
    
    /**
     * Blob manager.
     */
    private final BlobManager bm;
    /**
     * Table blob ID.
     */
    private final UUID tableBlobId;
    
    /**
     * Creates a new instance.
     * @param bm blob manager
     * @param tableBlobId table blob ID
     */
    BlobReplication(final BlobManager bm, final UUID tableBlobId) {
        this.bm = bm;
        this.tableBlobId = tableBlobId;
    }
    
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Replication started: blobId=" + tableBlobId);
        }
        try {
            if (log.isTraceEnabled()) {
                log.trace("Replicating table blob " + tableBlobId);
            }
            // The table blob is replicated first, since the data blob IDs are known only once its
            // item list can be read.
            bm.replicateBlobSync(tableBlobId);
            InputStream in = bm.openBlob(tableBlobId);
            // A null stream means the table blob is still unavailable after replication; nothing
            // else is replicated and the run ends.
            if (in == null) {
                if (log.isTraceEnabled()) {
                    log.trace("Blob not found: " + tableBlobId);
                }
                return;
            }
            
            try {
                ItemTableScanner scanner = new ItemTableScanner(in);
                int count = 0;
                for (AggregateItem item; 
                        (item = scanner.read()) != null; 
                ) {
                    // count includes skipped special items and feeds only the trace summary.
                    count++;
                    
                    String name = item.getDataFileName();
                    if (log.isTraceEnabled()) {
                        log.trace("Table item: " + 
                            item.getPath() + "->" + name);
                    }
                        
                    if (Aggregate.isSpecialDataFile(name)) {
                        if (log.isTraceEnabled()) {
                            log.trace("Not replicating: not a " +
                                "blob ID: " + name);
                        }
                        continue;
                    }
                
                    // A name that is not a UUID throws IllegalArgumentException, which the
                    // Throwable handler below logs as a failure, leaving the remaining items
                    // unreplicated.
                    UUID bid = UUID.fromString(name);
                        
                    if (log.isTraceEnabled()) {
                        log.trace("Replicating data blob " + bid);
                    }
                
                    // A name repeated across items is replicated again each time, as no set of
                    // seen IDs is kept here.
                    bm.replicateBlobSync(bid);
                }
                
                if (log.isTraceEnabled()) {
                    log.trace("Scanned " + count + " table items");
                }
            } finally {
                // Closing in finally releases the table stream whether the scan finishes or
                // throws.
                in.close();
            }
        } catch (LifecycleStoppedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Stopped", e);
            }
        } catch (Throwable t) {
            // Any other throwable, errors included, is logged with the table blob ID rather than
            // propagated.
            log.error("Replication failed: blobId=" + tableBlobId, t);
        } finally {
            // Logged on every exit, including failure and the early return for a missing table.
            if (log.isDebugEnabled()) {
                log.debug("Replication completed: blobId=" + tableBlobId);
            }
        }
    }
}
