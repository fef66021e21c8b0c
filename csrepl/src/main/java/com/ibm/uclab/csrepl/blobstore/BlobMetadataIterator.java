/*
 * Lazily walks a blob store's data directory, which holds two-hex-character subdirectories, each
 * holding files named by a canonical UUID. For each such file it asks the store for metadata and
 * yields the result, skipping names that do not parse and ids for which the store returns null.
 * hasNext and next both call advance to fill a one-element lookahead, and next clears it.
 * IOExceptions are rethrown wrapped in RuntimeException, and remove is unsupported.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * An iterator over all blobs in a blob store.
 * 
 * Blobs whose metadata can no longer be read while iterating are skipped.
 */
class BlobMetadataIterator implements Iterator<BlobMetadata> {
    
    private final BlobStoreImpl store;
    /**
     * A null value means iteration has ended, or that the data directory could not be listed.
     */
    private Iterator<File> fanoutDirItr;
    /**
     * A null value means no subdirectory is in progress, so the next one must be opened.
     */
    private Iterator<File> blobItr;
    /**
     * Holds a found element until next consumes it, so repeated hasNext calls do not skip entries.
     */
    private BlobMetadata current;
    
    BlobMetadataIterator(BlobStoreImpl store) {
        this.store = store;
        
        this.fanoutDirItr = list(store.getDataDir());
    }
    
    public boolean hasNext() {
        try {
            if (current == null) {
                advance();
            }
            
            return (current != null);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    public BlobMetadata next() {
        try {
            // Lets next work even when hasNext was not called first.
            if (current == null) {
                advance();
                
                if (current == null) {
                    throw new NoSuchElementException();
                }
            }
            
            BlobMetadata c = current;
            // The lookahead is cleared so that the following call advances again.
            current = null;
            return c;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    private void advance() throws IOException {
        // Once the subdirectory listing is exhausted it stays null, so later calls return at once
        // with current still null.
        if (fanoutDirItr == null) {
            return;
        }
        
        // Inside this do-while, each continue jumps to the always-true condition, so the loop
        // moves on to the next entry.
        do {
            if (blobItr == null) {
                if (!fanoutDirItr.hasNext()) {
                    fanoutDirItr = null;
                    return;
                }
                else {
                    File dir = fanoutDirItr.next();
                    // Plain files and other names in the data directory are ignored.
                    if (!isFanoutDir(dir)) {
                        continue;
                    }
                    
                    blobItr = list(dir);
                    // A subdirectory that cannot be listed is skipped rather than ending the
                    // iteration.
                    if (blobItr == null) {
                        continue;
                    }
                }
            }
            
            if (!blobItr.hasNext()) {
                // When a subdirectory is finished, clearing the iterator makes the next pass open
                // the following one.
                blobItr = null;
            }
            else {
                File blob = blobItr.next();
                
                UUID id = getId(blob);
                if (id == null) {
                    continue;
                }
                
                // A null result means the store has no readable metadata for this id any more, so
                // the loop keeps searching.
                current = store.getBlobMeta(id);
                
                if (current != null) {
                    return;
                }
            }
        } while (true);
    }
    
    /**
     * Accepts exactly two hex characters of either case: "0a" and "F3" pass, while "0g" and "abc"
     * fail.
     */
    private boolean isFanoutDir(File dir) {
        if (!dir.isDirectory()) {
            return false;
        }
        
        String name = dir.getName();
        if (name.length() != 2) {
            return false;
        }
        
        for (int i = 0; i < name.length(); i++) {
            if (!isHex(name.charAt(i))) {
                return false;
            }
        }
        
        return true;
    }
    
    private Iterator<File> list(File dir) {
        File[] list = dir.listFiles();
        // File.listFiles returns null when the path is not a directory or cannot be read; the null
        // is passed on to callers, which treat it as nothing to walk.
        if (list == null) {
            return null;
        }
        
        return Arrays.asList(list).iterator();
    }
    
    private UUID getId(File file) {
        String name = file.getName();
        // The 36-character check limits names to the canonical 8-4-4-4-12 form, because
        // UUID.fromString also accepts shorter forms.
        if (name.length() != 36) {
            return null;
        }
        
        try {
            return UUID.fromString(name);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }
    
    private boolean isHex(char c) {
        return ((c >= '0' && c <= '9')
                || (c >= 'a' && c <= 'f')
                || (c >= 'A' && c <= 'F'));
    }
}
