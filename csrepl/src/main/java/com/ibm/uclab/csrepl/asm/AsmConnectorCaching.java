/*
 * Wraps another connector and caches getBlobId results per artifact set ID in an access-ordered
 * LinkedHashMap of at most maxSize entries, dropping the least recently used. Found and null
 * results have separate lifetimes in milliseconds; mapping readers and start and stop pass
 * straight through. Negative settings are clamped to 0, and 0 turns off that part of the cache.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AsmConnectorCaching implements AsmConnector {

    private final AsmConnector conn;
    private final int maxSize;
    private final long ttlPositive;
    private final long ttlNegative;
    private final Map<UUID, CacheEntry> cache;

    public AsmConnectorCaching(
            int maxSize, long ttlPositive, long ttlNegative,
            AsmConnector conn) {
        if (maxSize < 0) {
            maxSize = 0;
        }
        if (ttlPositive < 0) {
            ttlPositive = 0;
        }
        if (ttlNegative < 0) {
            ttlNegative = 0;
        }
        this.conn = conn;
        this.maxSize = maxSize;
        this.ttlPositive = ttlPositive;
        this.ttlNegative = ttlNegative;
        this.cache = createCache();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + conn + "]";
    }

    @Override
    public UUID getBlobId(UUID localId, UUID artifactSetId)
            throws IOException {
        // The cache key is the artifact set ID alone; localId is not part of it.
        CacheEntry e = getCached(artifactSetId);
        if (e != null) {
            return e.bid;
        }
        UUID blobId = conn.getBlobId(localId, artifactSetId);
        cache(artifactSetId, blobId);
        return blobId;
    }

    @Override
    public IDMappingReader getMappingReader(UUID localId) throws IOException {
        return conn.getMappingReader(localId);
    }

    @Override
    public void start() {
        conn.start();
    }

    @Override
    public void stop() {
        conn.stop();
    }

    private Map<UUID, CacheEntry> createCache() {
        if (maxSize <= 0) {
            return null;
        }
        float load = 0.75f;
        // Sized so maxSize entries fit under the load factor. Example: maxSize 100 gives cap 134,
        // and 134 * 0.75 = 100.5.
        int cap = 1 + (int) (maxSize / load);
        return new LinkedHashMap<UUID, CacheEntry>(cap, load, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(
                    java.util.Map.Entry<UUID, CacheEntry> eldest) {
                // Checked after each put, so the map never holds more than maxSize entries.
                return size() > maxSize;
            }
        };
    }

    private CacheEntry getCached(UUID asid) {
        if (maxSize <= 0) {
            return null;
        }
        // The map is in access order, so even get reorders it and must hold the lock.
        synchronized (cache) {
            CacheEntry e = cache.get(asid);
            if (e == null) {
                return null;
            }
            // Expired entries are dropped on lookup, so the caller fetches a fresh value from the
            // wrapped connector.
            if (!e.isValid()) {
                cache.remove(asid);
                return null;
            }
            return e;
        }
    }

    private void cache(UUID asid, UUID bid) {
        if (maxSize <= 0) {
            return;
        }
        if (bid != null && ttlPositive <= 0) {
            return;
        }
        if (bid == null && ttlNegative <= 0) {
            return;
        }
        synchronized (cache) {
            CacheEntry fresh = new CacheEntry(bid);
            CacheEntry old = cache.get(asid);
            // A newer entry already stored is kept, and one stamped in the same millisecond is not
            // replaced.
            if (old == null || old.stamp < fresh.stamp) {
                cache.put(asid, fresh);
            }
        }
    }

    class CacheEntry {
        final UUID bid;
        final long stamp;

        CacheEntry(UUID bid) {
            this.bid = bid;
            this.stamp = System.currentTimeMillis();
        }

        /**
         * Valid while age is at most the TTL for its kind. Example: ttlPositive 5000 and stamp
         * 1000 stay valid at now 6000 and expire at 6001.
         */
        boolean isValid() {
            long now = System.currentTimeMillis();
            long ttl = ttlPositive;
            if (bid == null) {
                ttl = ttlNegative;
            }
            return now - stamp <= ttl;
        }
    }

}
