package com.torrotix.vfs.client.cache;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.logging.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Cache.
 * <ul><li>Entries must have an identifier and may be anything of any size.
 * <li>Thread-safe for multiple readers; multiple readers followed by a single writer is fine,
 * concurrent reads/writes may result in inconsistent state.
 * <li>The absolute path of entries should be considered opaque and is not guaranteed to be stable.
 * </ul>
 */
public class Cache {
    
    private static Logger log = Logger.getLogger(Cache.class);
    
    //******************************************************************************
    // Data Members
    //******************************************************************************
    
    private final File blobsDir;
    private final File tempDir;
    
    
    //******************************************************************************
    // Construction
    //******************************************************************************
    
    public static Cache getUserCache() throws IOException {
        // The cache lives under the user's home directory, so each OS account gets its own cache.
        File home = new File(System.getProperty("user.home"));
        File cacheDir = new File(home, ".vfs-cache");
        return new Cache(cacheDir);
    }
    
    public Cache(File cacheDir) throws IOException {
        Check.nonNull(cacheDir, "cacheDir");
        
        // Only the two subdirectory locations are derived here; nothing is created on disk until
        // an entry is cached.
        this.blobsDir = new File(cacheDir, "blobs");
        this.tempDir = new File(cacheDir, "temp");
    }
    
    
    //******************************************************************************
    // Instance Methods
    //******************************************************************************
    
    /**
     * @return true if the cache has an entry for identifier
     */
    public boolean isCached(byte[] identifier) {
        Check.nonNull(identifier, "identifier");
        byte[] hash = hashIdentifier(identifier);
        // Presence is judged by the blob file alone; a staging file still in the temp directory
        // does not count as cached.
        return getBlobFile(hash).isFile();
    }
    
    public InputStream get(byte[] identifier) {
        Check.nonNull(identifier, "identifier");
        InputStream result = null;
        
        byte[] hash = hashIdentifier(identifier);
        
        File blobFile = getBlobFile(hash);
            try {
                // Touching the timestamp records recent use; its result is ignored, and on a
                // missing file the open below still decides the outcome.
                blobFile.setLastModified(System.currentTimeMillis()); // best effort
                result = new FileInputStream(blobFile);
            }
            catch (FileNotFoundException swallow) {
                // Not cached: null is returned
            }
        // Null means not cached; the caller owns and must close a returned stream.
        return result;
    }
    
    public CacheStagingFile stage(byte[] identifier) throws IOException {
        Check.nonNull(identifier, "identifier");
        
        File file = getTempFile();
        // Each staging file gets a fresh random name in the temp directory, so concurrent stagings
        // of the same identifier do not collide.
        return new CacheStagingFile(file, identifier, this);
    }
    
    /**
     * Caches file with identifier, destroying file.
     * @param file immutable content stored on disk
     * @param identifier identifier to associate with file
     * @throws IOException if I/O problems
     */
    public void cache(File file, byte[] identifier) throws IOException {
        Check.nonNull(file, "file");
        
        byte[] hash = hashIdentifier(identifier);
        File blobFile = getBlobFile(hash);
        
        // The identifier is turned into text with the platform default charset, only for the trace
        // message.
        LogUtil.logTrace(log, "Caching " + new String(identifier) + " at " + blobFile);
        
        // The two-character fan-out directory may not exist yet, so it is created before the
        // rename.
        IO.mkdirs(blobFile.getParentFile());
        // If the rename fails, for example because the target already exists on some platforms,
        // the staged file is discarded rather than left in temp.
        if (!file.renameTo(blobFile)) {
            file.delete();
        }
    }
    
    /**
     * A SHA-256 digest gives a fixed 32-byte key whatever the identifier's length, so any
     * identifier maps to a file name of bounded size.
     */
    byte[] hashIdentifier(byte[] identifier) {
        MessageDigest digest = IO.sha256Digester();
        return digest.digest(identifier);
    }
    
    /**
     * Blobs are spread over subdirectories named by the first two hex characters, at most 256 of
     * them; a hash starting 0x3A lands in blobs/3A/3A....
     */
    File getBlobFile(byte[] hash) {
        String hashString = getString(hash);
        String dirName = hashString.substring(0, 2);
        String fileName = hashString;
        File dir = new File(blobsDir, dirName);
        return new File(dir, fileName);
    }
    
    File getTempFile() {
        String name = UUID.randomUUID().toString();
        return new File(tempDir, name);
    }
    
    /**
     * Uppercase hex, two characters per byte; the unsigned shift plus mask keeps negative bytes in
     * range, so byte 0xF0 gives "F0" and 32 bytes give 64 characters.
     */
    String getString(byte[] hash) {
        String chars = "0123456789ABCDEF";
        char[] buffer = new char[hash.length * 2];
        
        int pos = 0;
        for (byte b : hash) {
            buffer[pos++] = chars.charAt((b >>> 4) & 0xF);
            buffer[pos++] = chars.charAt(b & 0xF);
        }
        
        return new String(buffer);
    }
}
