/*
 * Holds one blob's id, last-access time and length as four longs, with the UUID split into its two
 * halves. Instances are never changed after construction. The package-private long constructor and
 * getters let BlobMetadataList store and rebuild entries without creating UUID objects. The static
 * factories return comparators for sorting by id, access time or length.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.util.Comparator;
import java.util.UUID;

/**
 * An immutable object that represents a blob's metadata.
 */
public class BlobMetadata {
    
    /**
     * Compares the high half first and the low half only on a tie; both are signed longs. Example:
     * equal high halves with low halves 5 and 7 give -1.
     */
    public static Comparator<BlobMetadata> byId() {
        return new Comparator<BlobMetadata>() {
            public int compare(BlobMetadata m1, BlobMetadata m2) {
                if (m1.idMsb < m2.idMsb) {
                    return -1;
                }
                else if (m1.idMsb > m2.idMsb) {
                    return 1;
                }
                
                if (m1.idLsb < m2.idLsb) {
                    return -1;
                }
                else if (m1.idLsb == m2.idLsb) {
                    return 0;
                }
                else {
                    return 1;
                }
            }};
    }
    
    /**
     * The comparison is explicit rather than a subtraction cast to int, so large timestamps cannot
     * overflow into the wrong sign.
     */
    public static Comparator<BlobMetadata> byLastAccess() {
        return new Comparator<BlobMetadata>() {
            public int compare(BlobMetadata m1, BlobMetadata m2) {
                if (m1.lastAccessed < m2.lastAccessed) {
                    return -1;
                }
                else if (m1.lastAccessed == m2.lastAccessed) {
                    return 0;
                }
                else {
                    return 1;
                }
            }};
    }
    
    /**
     * Lengths are compared explicitly for the same reason, so that very long lengths cannot
     * overflow a difference.
     */
    public static Comparator<BlobMetadata> byLength() {
        return new Comparator<BlobMetadata>() {
            public int compare(BlobMetadata m1, BlobMetadata m2) {
                if (m1.length < m2.length) {
                    return -1;
                }
                else if (m1.length == m2.length) {
                    return 0;
                }
                else {
                    return 1;
                }
            }};
    }
    
    
    private final long idMsb;
    private final long idLsb;
    private final long lastAccessed;
    private final long length;
    
    public BlobMetadata(UUID id, long lastAccessed, long length) {
        this(
                id.getMostSignificantBits(),
                id.getLeastSignificantBits(),
                lastAccessed,
                length);
    }
    
    /**
     * Only the length is validated, and a negative value is rejected; the id halves and timestamp
     * are accepted as given.
     */
    BlobMetadata(long idMsb, long idLsb, long lastAccessed, long size) {
        if (size < 0) {
            throw new IllegalArgumentException("size: " + size);
        }
        
        this.idMsb = idMsb;
        this.idLsb = idLsb;
        this.lastAccessed = lastAccessed;
        this.length = size;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BlobMetadata) {
            BlobMetadata rhs = (BlobMetadata) obj;
            // All four fields take part, so the same id with a different access time or length is
            // not equal.
            return (idMsb == rhs.idMsb
                    && idLsb == rhs.idLsb
                    && lastAccessed == rhs.lastAccessed
                    && length == rhs.length);
        }
        else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Each long is folded into an int by XOR-ing its upper and lower 32 bits, then mixed with
        // a multiplier of 31 from a seed of 13, which stays consistent with equals.
        int hash = 13;
        hash = 31 * hash + (int) (idMsb ^ (idMsb >>> 32));
        hash = 31 * hash + (int) (idLsb ^ (idLsb >>> 32));
        hash = 31 * hash + (int) (lastAccessed ^ (lastAccessed >>> 32));
        hash = 31 * hash + (int) (length ^ (length >>> 32));
        return hash;
    }
    
    @Override
    public String toString() {
        // The output has the form "uuid,lastAccessed,length".
        return getId() + "," + lastAccessed + "," + length;
    }
    
    public UUID getId() {
        // A new UUID is built on each call from the stored halves.
        return new UUID(idMsb, idLsb);
    }
    
    public long getLastAccessed() {
        return lastAccessed;
    }
    
    public long getLength() {
        return length;
    }
    
    long getIdMsb() {
        return idMsb;
    }
    
    long getIdLsb() {
        return idLsb;
    }
}
