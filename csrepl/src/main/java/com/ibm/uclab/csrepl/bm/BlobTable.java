package com.ibm.uclab.csrepl.bm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The BlobTable tracks blob existence according to peer.
 * Each cache entry is a set which associates a blob to peers
 * which have that blob.
 */
class BlobTable {
    /**
     * Maps a blobId to the peers known to hold it. Empty sets are removed, so every key has at
     * least one peer.
     */
    private Map<UUID, Set<UUID>> blob2peer;

    /**
     * Creates a new BlobTable
     * 
     * @param maxSize - the maximum size of this table (<= 0 or Integer.MAX_VALUE means unlimited)
     */
    public BlobTable(final int maxSize) {
        if (maxSize <= 0 || maxSize == Integer.MAX_VALUE) {
            blob2peer = new HashMap<UUID, Set<UUID>>();
        }
        else {
            // access-ordered map that evicts the least recently used entry
            final int initCap = 16;
            final float loadFactor = 0.75f;
            final boolean lru = true;
            // Access order means that get and put both refresh recency, so lookups keep an entry
            // alive. With maxSize 2, adding a third blob evicts the least recently used entry;
            // only the knowledge of peers is lost.
            blob2peer = new LinkedHashMap<UUID, Set<UUID>>(
                initCap, loadFactor, lru) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, Set<UUID>> eldest) {
                    return size() > maxSize;
                }
            };
        }
    }
    
    /**
     * Adding the same pair again has no effect.
     */
    public synchronized void setPeerHasBlob(UUID peerId, UUID blobId) {
        Set<UUID> set = blob2peer.get(blobId);
        if(set == null) {
            set = new HashSet<UUID>();
            blob2peer.put(blobId, set);
        }
        set.add(peerId);
    }
    
    /**
     * Returns a copy, or an empty list for an unknown blob, so callers cannot alter the table.
     */
    public synchronized List<UUID> getPeersWithBlob(UUID blobId) {
        Set<UUID> set = blob2peer.get(blobId);
        if(set == null) {
            return new ArrayList<UUID>(); // return empty list
        }       
        return new ArrayList<UUID>(set);
    }

    /**
     * An unknown pair is ignored. Removing the last peer drops the entry.
     */
    public synchronized void setPeerDoesNotHaveBlob(UUID peerId, UUID blobId) {
        Set<UUID> set = blob2peer.get(blobId);
        if(set == null) return;
        
        set.remove(peerId);
        if(set.isEmpty()) {
            blob2peer.remove(blobId);
        }
    }
}
