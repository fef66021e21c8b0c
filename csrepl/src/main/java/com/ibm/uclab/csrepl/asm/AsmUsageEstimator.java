package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.ItemTableScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Estimates AggregateManager storage usage.
 */
class AsmUsageEstimator {
    /**
     * Event log.
     */
    private final Logger log;
    /**
     * Mappings.
     */
    private final PtrStore ptrStore;
    /**
     * Blobs.
     */
    private final BlobManager bm;

    /**
     * Creates a new instance.
     * @param log event logger
     * @param ptrStore mappings
     * @param bm blobs
     */
    AsmUsageEstimator(final Logger log, final PtrStore ptrStore, 
            final BlobManager bm) {
        this.log = log;
        this.ptrStore = ptrStore;
        this.bm = bm;
    }
    
    /**
     * Estimates the space used for an artifact set by the aggregate blobs.
     * @param asid artifact set ID
     * @return estimated disk usage of the artifact set, or
     * {@code -1} if no blob exists yet,
     * or {@code 0} if the table blob is not available locally
     * @throws IOException if an error occurs (not counting any
     * artifact set data blob or table blob not found)
     */
    long estimate(final UUID asid) 
    throws IOException {
        // Negative one means no mapping exists yet. Zero means a mapping exists but the table blob
        // is not local; callers can tell the two apart.
        UUID tableId = ptrStore.getBlobId(asid);
        if (tableId == null) {
            return -1;
        }
        
        InputStream table = bm.openBlobLocal(tableId);
        if (table == null) {
            return 0;
        }
        
        try {
            long usage = 0L;
            long tableUsage = bm.estimateDiskUsage(tableId);
            // Non-positive estimates from the blob manager are skipped rather than subtracted.
            if (tableUsage > 0L) {
                usage += tableUsage;
            }
            
            try {
                // Several table items can share one data blob. Each distinct name is counted once,
                // so two items naming the same blob add its size only once.
                HashSet<String> scanned = new HashSet<String>();
                ItemTableScanner scanner = new ItemTableScanner(table);
                for (AggregateItem item; (item = scanner.read()) != null;) {
                    String name = item.getDataFileName();
                    if (Aggregate.isSpecialDataFile(name)) {
                        continue;
                    }
                    if (scanned.contains(name)) {
                        continue;
                    }
                    
                    scanned.add(name);
                    
                    UUID dataId;
                    try {
                        dataId = UUID.fromString(name);
                    } catch (IllegalArgumentException e) {
                        log.warn(String.format("Data blob ID invalid: " +
                                "artifactSetId=%s, id=%s",
                            asid, name));
                        if (log.isDebugEnabled()) {
                            log.debug("Stack trace", e);
                        }
                        continue;
                    }
                    
                    long dataUsage = bm.estimateDiskUsage(dataId);
                    if (dataUsage > 0L) {
                        usage += dataUsage;
                    }
                }
            } catch (IOException e) {
                log.warn("Table blob invalid: artifactSetId=" + asid, e);
                if (log.isDebugEnabled()) {
                    log.debug("Stack trace", e);
                }
            }
            return usage;
        } finally {
            table.close();
        }
    }
}
