/*
 * Process-wide holder for one BlobManager. get returns null until set is called, and both methods
 * synchronize on the class so a set is seen by later gets.
 */
package com.ibm.uclab.csrepl.bm;

public class BlobManagerLookup {

    private static BlobManager instance;


    public static synchronized BlobManager get() {
        return instance;
    }

    public static synchronized void set(BlobManager bm) {
        instance = bm;
    }

    private BlobManagerLookup() {
        throw new UnsupportedOperationException();
    }
}
