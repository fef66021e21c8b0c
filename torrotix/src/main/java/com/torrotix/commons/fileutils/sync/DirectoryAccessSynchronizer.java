/*
 * Maps each directory, keyed by its canonical path, to one SynchronizedDirectory, which does the
 * actual read/write coordination; every public action looks up or creates that entry and delegates
 * to it. Callers pair each begin call with the matching end call on the same directory, since the
 * map is pruned only in the end calls. The shared state is dirMap, and every compound look-up,
 * insert or removal holds its monitor.
 */
package com.torrotix.commons.fileutils.sync;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Synchronizes read and write access to directories. Each synchronized
 * directory uses a .dir.lock and a .dir.accessed file inside it. Entries for
 * directories that are no longer in use are dropped once the number of
 * tracked directories grows past the maximum hash size.
 */
@Deprecated
public class DirectoryAccessSynchronizer {

    /**
     * With the defaults, pruning starts above 400 entries and cuts the map back toward 400 - 100 =
     * 300.
     */
    private static int MAX_HASH_SIZE = 400;
    private static int HASH_THRESHOLD = 100;

    static String LOCK_FILE_NAME = ".dir.lock";
    static String ACCESSED_FILE_NAME = ".dir.accessed";

    /**
     * Keyed by canonical File and valued by SynchronizedDirectory; the types are raw, so values
     * are cast when read.
     */
    private final Map dirMap = Collections.synchronizedMap(new HashMap());
    private final int maxHashSize;
    private final int hashThreshold;

    public DirectoryAccessSynchronizer() {
        this(MAX_HASH_SIZE);
    }

    public DirectoryAccessSynchronizer(int maxHashSize) {
        this(maxHashSize, HASH_THRESHOLD);
    }

    public DirectoryAccessSynchronizer(int maxHashSize, int hashThreshold) {
        this.maxHashSize = maxHashSize;
        this.hashThreshold = hashThreshold;
    }

    public void beginWriteAction(File dir) throws InterruptedException, IOException {
        SynchronizedDirectory syncDir = getSynchronizedDir(dir);
        syncDir.beginWriteAction();
    }

    public void endWriteAction(File dir) {
        try {
            SynchronizedDirectory syncDir = getSynchronizedDir(dir);
            syncDir.endWriteAction();

            // An IOException, which can come from canonicalizing the path, is ignored, so an end
            // call never throws it.
            cleanDirMap();
        }
        catch (IOException swallow) {
        }
    }

    public long getLastAccessTime(File dir) throws IOException {
        SynchronizedDirectory syncDir = getSynchronizedDir(dir);
        return syncDir.getLastAccessTime();
    }

    public void beginReadAction(File dir) throws InterruptedException, IOException {
        SynchronizedDirectory syncDir = getSynchronizedDir(dir);
        syncDir.beginReadAction();
    }

    public void endReadAction(File dir) {
        try {
            SynchronizedDirectory syncDir = getSynchronizedDir(dir);
            syncDir.endReadAction();

            cleanDirMap();
        }
        catch (IOException swallow) {
        }
    }

    protected int getHashSize() {
        return dirMap.size();
    }

    protected int getActiveSynchronizedDirSize() {
        // Counts entries whose isInUse is true while holding the map lock, so the iteration sees
        // no concurrent change.
        int result = 0;
        synchronized (dirMap) {
            Iterator itr = dirMap.values().iterator();
            while (itr.hasNext()) {
                SynchronizedDirectory syncDir = (SynchronizedDirectory)itr.next();
                if (syncDir.isInUse()) {
                    result++;
                }
            }
        }

        return result;
    }

    private SynchronizedDirectory getSynchronizedDir(File dir) throws IOException {
        SynchronizedDirectory result = null;

        if (dir != null) {
            // Canonicalizing makes different spellings of one directory, such as a/./b and a/b,
            // share a single entry.
            dir = dir.getCanonicalFile();

            synchronized (dirMap) {
                result = (SynchronizedDirectory)dirMap.get(dir);
                if (result == null) {
                    result = createSynchronizedDir(dir);
                    dirMap.put(dir, result);
                }

                // This runs inside the same lock as the look-up, so no cleanDirMap run can fall
                // between fetching the entry and this call.
                result.addCurrentThreadToUseSet();
            }
        }

        return result;
    }

    private SynchronizedDirectory createSynchronizedDir(File dir) throws IOException {
        File lockFile = new File(dir, LOCK_FILE_NAME);
        File accessedFile = new File(dir, ACCESSED_FILE_NAME);

        return new SynchronizedDirectory(dir, lockFile, accessedFile);
    }

    private void cleanDirMap() {
        synchronized (dirMap) {
            if (dirMap.size() > maxHashSize) {
                Iterator itr = dirMap.values().iterator();
                // Only idle entries are removed, and removal stops once the size reaches
                // maxHashSize - hashThreshold. With the defaults, 401 entries shrink to 300 if at
                // least 101 are idle; otherwise every idle entry is removed and the map stays
                // above 300.
                while (itr.hasNext() && dirMap.values().size() > (maxHashSize - hashThreshold)) {
                    SynchronizedDirectory syncDir = (SynchronizedDirectory)itr.next();
                    if (!syncDir.isInUse()) {
                        // Removing through the values iterator deletes the whole map entry.
                        itr.remove();
                    }
                }
            }
        }
    }

}
