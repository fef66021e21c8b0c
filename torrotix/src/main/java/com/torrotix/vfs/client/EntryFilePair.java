/*
 * Holds a client path entry together with its local File. The constructor runs both through
 * Check.nonNull before storing them in final fields, and the getters return them unchanged.
 */
package com.torrotix.vfs.client;

import com.torrotix.commons.util.Check;
import com.torrotix.vfs.common.ClientPathEntry;

import java.io.File;

/**
 * Pair of entry and local file.
 */
public class EntryFilePair {
    private final ClientPathEntry entry;
    private final File file;
    
    public EntryFilePair(ClientPathEntry entry, File file) {
        Check.nonNull(entry, "entry");
        Check.nonNull(file, "file");
        
        this.entry = entry;
        this.file = file;
    }
    
    /**
     * @return the entry.
     */
    public ClientPathEntry getEntry() {
        return entry;
    }
    
    /**
     * @return the file.
     */
    public File getFile() {
        return file;
    }
}
