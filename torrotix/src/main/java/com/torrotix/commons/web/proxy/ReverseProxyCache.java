/*
 * Caches proxied responses as files under the temp directory in three folders: data for live
 * entries, tmp for entries being written, and delete for files awaiting removal. Each entry's path
 * comes from its percent-encoded request URI, placed in a subfolder picked by hash. Writers first
 * write the tmp file, then take the key's exclusive lock to move the old entry aside and rename
 * the new one in. Readers hold the shared lock through the returned response until it is closed.
 * Removal has two phases: paths are renamed into the delete folder, and a periodic task empties
 * it. A second periodic task sends entries untouched for longer than the TTL there.
 */
package com.torrotix.commons.web.proxy;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.web.util.PercentCodec;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.EncoderException;
import org.apache.http.message.BasicHttpRequest;
import org.apache.log4j.Logger;

public class ReverseProxyCache {
    
    private static final Logger log = Logger.getLogger(ReverseProxyCache.class);
    
    public static final String DELETION_MILLIS_KEY = "com.torrotix.anthill3.web.proxy.ReverseProxyCache.deletionInterval";
    public static final Long DELETION_MILLIS_DEFAULT = 30000L;
    /**
     * Long.getLong reads the system property and falls back to the default when it is missing or
     * not a number; by default the delete folder is emptied every 30000 ms.
     */
    private static final long DELETION_MILLIS = Long.getLong(DELETION_MILLIS_KEY, DELETION_MILLIS_DEFAULT);
    
    public static final String PRUNING_MILLIS_KEY = "com.torrotix.anthill3.web.proxy.ReverseProxyCache.pruningInterval";
    public static final Long PRUNING_MILLIS_DEFAULT = 1000L * 60L * 30L; // 30 min
    private static final long PRUNING_MILLIS = Long.getLong(PRUNING_MILLIS_KEY, PRUNING_MILLIS_DEFAULT);
    
    public static final String TTL_MINUTES_KEY = "com.torrotix.anthill3.web.proxy.ReverseProxyCache.TTL";
    public static final Long TTL_MINUTES_DEFAULT = 6L * 60L; // 6 hr
    /**
     * The property is in minutes; the default 360 becomes 360 * 60 * 1000 = 21,600,000 ms.
     */
    private static final long TTL_MILLIS = Long.getLong(TTL_MINUTES_KEY, TTL_MINUTES_DEFAULT) * 60L * 1000L;

    
    private static final File STORAGE_DIR =
            new File(System.getProperty("java.io.tmpdir", "/tmp"), "proxy-cache");

    private static final ProxyResponseFactory factory = new ProxyResponseFactory();
    /**
     * The pool is static and shared by every instance, so shutdown cancels only this instance's
     * tasks and leaves the pool's threads alone.
     */
    private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(
            5,
            new NamedThreadFactory("proxy-cache-threads", NamedThreadFactory.ThreadMode.DAEMON));
    
    final File baseDir;
    final File storageDir;
    final File tmpDir;
    final File deleteDir;
    final KeyedLockManager lockManager = new KeyedLockManager();
    final ScheduledFuture<?> doScheduledDeletionsTask;
    final ScheduledFuture<?> doPruningTask;
    
    
    public ReverseProxyCache() {
        this.baseDir = STORAGE_DIR;
        this.storageDir = new File(this.baseDir, "data");
        this.tmpDir = new File(this.baseDir, "tmp");
        this.deleteDir = new File(this.baseDir, "delete");

        this.storageDir.mkdirs();
        this.tmpDir.mkdirs();
        this.deleteDir.mkdirs();
        
        // schedule left over tmp files for deletion
        for (File f : this.tmpDir.listFiles()) {
            // Tmp files left by an earlier process are moved to the delete folder; a failure is
            // logged so construction still completes.
            try {
                scheduleFileDeletion(f);
            } 
            catch (IOException e) {
                log.error("Failed to schedule left over tmp file for deletion " + f.getName(), e);
            }
        }
        
        // Both tasks start at once and then repeat; the IOException is caught because a periodic
        // task that throws is never run again.
        this.doPruningTask = POOL.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    doPruning();
                }
                catch (IOException e) {
                    log.error(e, e);
                }
            }
        }, 0, PRUNING_MILLIS, TimeUnit.MILLISECONDS);

        this.doScheduledDeletionsTask = POOL.scheduleAtFixedRate(new Runnable() {
            public void run() {
                doScheduledDeletions();
            }
        }, 0, DELETION_MILLIS, TimeUnit.MILLISECONDS);
    }
    
    public void shutdown() {
        // cancel(false) lets a pass that is already running finish.
        this.doPruningTask.cancel(false);
        this.doScheduledDeletionsTask.cancel(false);
    }

    String getCacheKey(BasicHttpRequest request) {
        String requestURI = request.getRequestLine().getUri();
        
        // percent-encode the request URI to form the cache key
        PercentCodec pCodec = new PercentCodec();
        String cacheKey;
        try {
            // Percent-encoding the whole URI turns it into a single file name, so its slashes do
            // not create extra folders.
            cacheKey = pCodec.encode(requestURI);
        }
        catch (EncoderException e) {
            throw new RuntimeException(e);
        }
        
        // spread entries over subdirectories by hash
        int h = cacheKey.hashCode();
        // The mask keeps the low 12 bits, giving 0 to 4095 and thus at most 4096 subfolders: a
        // hash of 0x12345 gives "0x345", and a negative hash of -1 gives "0xFFF".
        String dir = String.format("0x%03X", (h & 0xfff));
        return dir + File.separator + cacheKey;
    }
    
    
    /**
     * @param requestKey
     * @return proxyResponse or null if a response cannot be recalled
     * @throws IOException 
     */
    public ProxyResponse getCachedResponseForRequest(String requestKey) throws IOException {
        ProxyResponse result = null;
        
        File cacheFile = new File(this.storageDir, requestKey);
        // The shared lock is taken before the existence check, so no writer can swap the file
        // between the check and the read.
        KeyedLockManager.LockGrant grant = this.lockManager.lock(requestKey, KeyedLockManager.Mode.SHARED);
        if (cacheFile.isFile()) {
            try {
                result = factory.fromFile(cacheFile);
            }
            finally {
                // an unreadable entry releases its lock, else later writers of the key wait forever
                if (result == null) {
                    grant.release();
                }
            }
            // Ownership of the grant passes to the response; it is released only when the caller
            // closes it.
            result.lockGrant = grant;
            // Touching the file resets its modification time, so pruning counts time since the
            // last access, not since the write.
            cacheFile.setLastModified(System.currentTimeMillis());
        }
        else {
            grant.release();
        }
        return result;
    }
    
    public void storeCachedResponseForRequest(String requestKey, ProxyResponse proxyResponse) throws IOException {
        UUID uuid = UUID.randomUUID();
        final File cacheFile = new File(this.storageDir, requestKey);
        
        final File tmpFile = new File(this.tmpDir, uuid.toString());
        try {
            // The file is written before the lock is taken, so the exclusive lock covers only the
            // quick renames.
            factory.toFile(proxyResponse, tmpFile);
            
            final KeyedLockManager.LockGrant grant = this.lockManager.lock(requestKey, KeyedLockManager.Mode.EXCLUSIVE);
            try {
                // Any existing entry is moved aside first; when there is none, the failed rename
                // is not an error.
                scheduleFileDeletion(cacheFile);
                cacheFile.getParentFile().mkdirs();
                tmpFile.renameTo(cacheFile);
                cacheFile.setLastModified(System.currentTimeMillis());
            }
            finally {
                grant.release();
            }
        }
        finally {
            // After a successful rename the tmp path no longer exists and this does nothing; if
            // writing threw, the partial file goes to the delete folder.
            scheduleFileDeletion(tmpFile);
        }
    }

    public void expireCachedResponse(String key) throws IOException {
        File cacheFile = new File(this.storageDir, key);
        // Waits until every reader holding a shared grant on the key has closed its response.
        KeyedLockManager.LockGrant grant = this.lockManager.lock(key, KeyedLockManager.Mode.EXCLUSIVE);
        try {
            scheduleFileDeletion(cacheFile);
        }
        finally {
            grant.release();
        }
    }

    private void doPruning() throws IOException {
        // With the default TTL, a pass at time T prunes entries whose last touch is before T -
        // 21,600,000 ms.
        long horizon = System.currentTimeMillis() - TTL_MILLIS;
        
        if (log.isTraceEnabled()) {
            Date dHorizon = new Date(horizon);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSSZ");
            log.trace("Scheduling deletion of cache entries not accessed since "
                    + df.format(dHorizon) + " from " + this.storageDir.getAbsolutePath());
        }

        File[] subDirs = this.storageDir.listFiles();
        if (subDirs == null) {
            return;
        }
        for (File subDir : subDirs) {
            File[] responses = subDir.listFiles();
            if (responses == null) {
                continue;
            }
            for (File f : responses) {
                if (!f.isDirectory() && !f.getName().startsWith(".")) {
                    if (f.lastModified() < horizon) {
                        // Rebuilds the key in the same subfolder-plus-name form that getCacheKey
                        // produces.
                        String key = subDir.getName() + File.separator + f.getName();
                        // tryLock gives null while the key is busy; that entry is skipped and
                        // reconsidered on the next pass.
                        KeyedLockManager.LockGrant grant = this.lockManager.tryLock(key, KeyedLockManager.Mode.EXCLUSIVE);
                        if (grant != null) {
                            try {
                                // The age is checked again under the lock because a reader may
                                // have touched the file after the first check.
                                if (f.lastModified() < horizon) {
                                    scheduleFileDeletion(f);
                                }
                            }
                            finally {
                                //unlock key
                                grant.release();
                            }
                        }
                    }
                }
            }
        }
    }
    

    /**
     * Renaming to a random UUID name removes the path from the cache in one step and avoids name
     * clashes in the delete folder; it throws only if the file still exists after a failed rename.
     */
    private void scheduleFileDeletion(File f) throws IOException {
        UUID uuid = UUID.randomUUID();
        final File deletedPath = new File(this.deleteDir, uuid.toString()).getAbsoluteFile();
        if (!f.renameTo(deletedPath) && f.exists()) {
            throw new IOException("Unable to schedule path for deletion: " + f);
        }
    }
    
    private void doScheduledDeletions() {
        if (log.isTraceEnabled()) {
            log.trace("Deleting files in " + this.deleteDir.getAbsolutePath());
        }
        File[] files = this.deleteDir.listFiles();
        if (files != null) {
            for (File f : files) {
                // This is the only real removal; the result of delete is ignored, so a file that
                // stays behind is tried again on the next pass.
                delete(f);
            }
        }
    }
    
    private void delete(File file) {
        file.delete();
    }
}
