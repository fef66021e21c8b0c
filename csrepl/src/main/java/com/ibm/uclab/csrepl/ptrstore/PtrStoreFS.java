/*
 * Stores artifact-set-to-blob mappings as text files, one line per mapping, with each mapping
 * placed in one of 65,536 page files chosen by the top 16 bits of its artifact set ID. Every
 * lookup and compare-and-set or compare-and-remove takes the lock manager's lock for the ID and
 * reads the whole page into a map. Updates then write the full map to a file of the same name in
 * the temp directory and rename it over the page. Bulk reading goes page by page under page locks,
 * or by lock-index groups when the lock manager also implements PtrStoreLockManager2. start() and
 * stop() go through the lifecycle, which starts and stops the lock manager.
 */
package com.ibm.uclab.csrepl.ptrstore;

import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.torrotix.commons.util.ObjectUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * File-system based implementation of a pointer store.
 * <p>
 * Directories that will be created on demand:
 *
 * <ul>
 * <li>[dir]/ptr - contains the files mapping artifact set ID to blob ID</li>
 * <li>[dir]/tmp - temporary files</li>
 * </ul>
 */
public class PtrStoreFS implements PtrStore {
    private static final Logger log = Logger.getLogger(PtrStoreFS.class);

    // Config
    private static final int LOCK_BITS = 4;
    private static final int LOCK_COUNT = 1 << LOCK_BITS;
    private static final int PAGE_BITS = 16;
    private static final String PTRS_PREFIX = "ptrs-";
    /**
     * Gives four lowercase, zero-padded hex digits, e.g. page 255 becomes "ptrs-00ff".
     */
    private static final String PAGE_PATTERN = PTRS_PREFIX + "%04x";

    // Instance
    private final Lifecycle lifecycle;
    private final File dir;
    private final PtrStoreLockManager lockMan;
    /**
     * Holds the same object as lockMan when it implements version 2, otherwise null; its presence
     * makes getMappingReader use group-based reading.
     */
    private final PtrStoreLockManager2 lockMan2;
    private final File pageDir;
    private final File tempDir;
    private final Object[] locks;

    /**
     * Constructor.
     *
     * @param dir directory to use as the root of this filesystem.
     * @param lockMan lock manager to use while performing read/write transactions (null for default).
     */
    public PtrStoreFS(File dir, PtrStoreLockManager lockMan) {
        dir = dir.getAbsoluteFile();

        // A null lock manager is replaced with the in-memory one.
        if (lockMan == null) {
            lockMan = new PtrStoreLockManagerMem();
        }

        // The lifecycle calls start0 and stop0 through this listener, so start() and stop() on the
        // store are routed through it.
        lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            @Override
            public void onStart() {
                start0();
            }

            @Override
            public void onStop() {
                stop0();
            }
        });

        this.dir = dir.getAbsoluteFile();

        this.lockMan = lockMan;
        if (lockMan instanceof PtrStoreLockManager2) {
            lockMan2 = (PtrStoreLockManager2) lockMan;
        }
        else {
            lockMan2 = null;
        }

        this.pageDir = new File(dir, "ptr");
        this.tempDir = new File(dir, "tmp");

        this.locks = new Object[LOCK_COUNT];
        for (int i = 0; i < locks.length; i++) {
            this.locks[i] = new Object();
        }
    }

    // Keep this method, because it's useful in log messages.
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dir.getAbsolutePath() + "]";
    }

    @Override
    public UUID getBlobId(UUID artifactSetId) throws IOException {
        IDMapping m = getMapping(artifactSetId);
        if (m == null) {
            return null;
        }
        return m.getBlobId();
    }

    @Override
    public UUID compareAndSetBlobId(UUID artifactSetId, UUID expected, UUID update)
            throws IOException {
        // The read, write and rename all happen between lockById and unlockById, so the whole
        // read-modify-write of the page runs under the ID's lock.
        File page = toPageFile(artifactSetId);
        File temp = toTempFile(artifactSetId);
        Map<UUID, IDMapping> ids;
        IDMapping mapping;

        lockMan.lockById(artifactSetId);
        try {
            // A missing page file reads as null and is treated as an empty page, so the first
            // mapping on a page creates the file.
            ids = read(page);
            if (ids == null) {
                ids = new HashMap<UUID, IDMapping>();
            }

            mapping = ids.get(artifactSetId);
            // An existing mapping must carry the expected blob ID; otherwise nothing is written
            // and its current blob ID is returned, so a null expected fails whenever a mapping
            // exists. When no mapping exists, expected is ignored and a new mapping is created.
            if (mapping != null && !mapping.getBlobId().equals(expected)) {
                return mapping.getBlobId();
            }

            if (mapping == null) {
                mapping = new IDMapping(artifactSetId, update);
            }
            else {
                mapping = mapping.withBlobId(update);
            }
            ids.put(artifactSetId, mapping);

            // The full page goes to the temp file first and is then renamed over the page file, so
            // the page file is never rewritten in place.
            write(temp, ids);
            replace(page, temp);
            return null;
        }
        finally {
            lockMan.unlockById(artifactSetId);
        }
    }

    @Override
    public UUID compareAndRemoveBlobId(UUID artifactSetId, UUID expected)
            throws IOException {
        File page = toPageFile(artifactSetId);
        File temp = toTempFile(artifactSetId);
        Map<UUID, IDMapping> ids;
        IDMapping mapping;

        lockMan.lockById(artifactSetId);
        try {
            ids = read(page);
            // Nothing to remove returns null, the same value as a successful removal.
            if (ids == null) {
                return null;
            }

            mapping = ids.get(artifactSetId);
            if (mapping == null) {
                return null;
            }

            UUID blobId = mapping.getBlobId();
            if (!blobId.equals(expected)) {
                return blobId;
            }

            // Removing the last mapping on a page still writes the page, leaving an empty file
            // that read() returns as an empty map.
            ids.remove(artifactSetId);
            write(temp, ids);
            replace(page, temp);
            return null;
        }
        finally {
            lockMan.unlockById(artifactSetId);
        }
    }

    @Override
    public IDMapping getMapping(UUID artifactSetId) throws IOException {
        File page = toPageFile(artifactSetId);

        lockMan.lockById(artifactSetId);
        try {
            Map<UUID, IDMapping> ids = read(page);
            if (ids == null) {
                return null;
            }

            return ids.get(artifactSetId);
        }
        finally {
            lockMan.unlockById(artifactSetId);
        }
    }

    @Override
    public IDMapping compareAndSetMapping(IDMapping expected, IDMapping update)
            throws IOException {
        if (update == null) {
            throw new NullPointerException("update");
        }
        UUID asid = update.getArtifactSetId();
        // When expected is given, it must name the same artifact set as update, because only
        // update's ID selects the page and the lock.
        if (expected != null && !expected.getArtifactSetId().equals(asid)) {
            throw new IllegalArgumentException("Inconsistent artifact set IDs");
        }

        File page = toPageFile(asid);
        File temp = toTempFile(asid);
        Map<UUID, IDMapping> ids;
        IDMapping mapping;

        lockMan.lockById(asid);
        try {
            ids = read(page);
            if (ids == null) {
                ids = new HashMap<UUID, IDMapping>();
            }

            mapping = ids.get(asid);
            // If no mapping is stored, update is written whatever expected holds. An existing
            // mapping is replaced only when ObjectUtil.isEqual finds it equal to expected;
            // otherwise it is returned unchanged.
            if (mapping != null && !ObjectUtil.isEqual(mapping, expected)) {
                return mapping;
            }

            ids.put(asid, update);

            write(temp, ids);
            replace(page, temp);
            return null;
        }
        finally {
            lockMan.unlockById(asid);
        }
    }

    @Override
    public IDMapping compareAndRemoveMapping(IDMapping expected) throws IOException {
        // expected must not be null, because its artifact set ID picks the page and the lock.
        UUID asid = expected.getArtifactSetId();
        File page = toPageFile(asid);
        File temp = toTempFile(asid);
        Map<UUID, IDMapping> ids;
        IDMapping mapping;

        lockMan.lockById(asid);
        try {
            ids = read(page);
            if (ids == null) {
                return null;
            }

            mapping = ids.get(asid);
            if (mapping == null) {
                return null;
            }

            if (!ObjectUtil.isEqual(mapping, expected)) {
                return mapping;
            }

            ids.remove(asid);
            write(temp, ids);
            replace(page, temp);
            return null;
        }
        finally {
            lockMan.unlockById(asid);
        }
    }

    @Override
    public IDMappingReader getMappingReader() throws IOException {
        // Without version 2 locking, pages are read one by one under page locks; with it, pages
        // are grouped by lock index.
        if (lockMan2 == null) {
            // V1 locking
            return new IDMappingReaderImpl(this);
        }

        // V2 locking
        return new IDMappingReaderPFG(getPageFileGroups());
    }

    /** V2 locking, only. */
    List<? extends PageFileGroup> getPageFileGroups() {
        if (lockMan2 == null) {
            // Non V2 locking
            throw new UnsupportedOperationException();
        }

        File pageDir = getPageDir();
        String[] names = pageDir.list();
        if (names == null) {
            return Collections.emptyList();
        }
        // For four-digit hex names, case-insensitive sorting gives numeric order, so each group's
        // files are listed in page order.
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);

        Map<Integer, List<File>> index2files = new HashMap<Integer, List<File>>();
        for (String name : names) {
            // The hex digits after the prefix give the page number, e.g. "ptrs-00ff" is page 255;
            // the lock manager then maps that page to its lock index.
            int page = Integer.parseInt(name.substring(PTRS_PREFIX.length()), 16);
            int index = lockMan2.getLockIndexByPage(page);

            List<File> files = index2files.get(index);
            if (files == null) {
                files = new ArrayList<File>();
                index2files.put(index, files);
            }
            files.add(new File(pageDir, name));
        }

        // This builds one group per lock index and sorts them by index through
        // PageFileGroupImpl.compareTo, because HashMap iteration order is not defined.
        List<PageFileGroupImpl> groups = new ArrayList<PageFileGroupImpl>(index2files.size());
        for (Map.Entry<Integer, List<File>> e : index2files.entrySet()) {
            groups.add(new PageFileGroupImpl(this, e.getKey(), e.getValue()));
        }
        Collections.sort(groups);
        return Collections.unmodifiableList(groups);
    }

    @Override
    public void start() {
        lifecycle.start();
    }

    @Override
    public void stop() {
        lifecycle.stop();
    }

    // Helpers

    /** Get the page directory. */
    File getPageDir() {
        return pageDir;
    }

    /** Read a mapping file. */
    Map<UUID, IDMapping> read(File file) throws IOException {
        // Returns null when FileInputStream reports FileNotFoundException (the file is absent or
        // cannot be opened), so callers can tell a missing page from an empty one.
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                Map<UUID, IDMapping> result = new HashMap<UUID, IDMapping>();

                String line;
                while ((line = in.readLine()) != null) {
                    // Blank lines are skipped; if an artifact set ID appears on two lines, the
                    // later line wins.
                    if (line.trim().length() > 0) {
                        IDMapping m = new IDMapping(line);
                        result.put(m.getArtifactSetId(), m);
                    }
                }

                return result;
            }
            finally {
                in.close();
            }
        }
        catch (FileNotFoundException e) {
            return null;
        }
        catch (IOException e) {
            // FileNotFoundException is a subclass of IOException, so it is caught first and
            // returns null; any other I/O failure is rethrown with the file path.
            throw new IOException(String.format("Error reading file: %s: %s", file.getAbsolutePath(), e.getMessage()), e);
        }
    }

    /** Lock by index. */
    void lockByLockIndex(int lockIndex) {
        // Index locking exists only with a version 2 lock manager, which is also the only case in
        // which getPageFileGroups builds groups that call this.
        if (lockMan2 == null) {
            // Non V2 locking
            throw new UnsupportedOperationException();
        }
        lockMan2.lockByLockIndex(lockIndex);
    }

    /** Unlock by index. */
    void unlockByLockIndex(int lockIndex) {
        if (lockMan2 == null) {
            // Non V2 locking
            throw new UnsupportedOperationException();
        }
        lockMan2.unlockByLockIndex(lockIndex);
    }

    /** Lock page. */
    void lockByPage(int page) {
        lockMan.lockByPage(page);
    }

    /** Unlock page. */
    void unlockByPage(int page) {
        lockMan.unlockByPage(page);
    }

    /** Write a mapping file. */
    private void write(File file, Map<UUID, IDMapping> ids) throws IOException {
        assert file.isAbsolute();
        try {
            // Lines end with the platform separator, and read() accepts any of them through
            // readLine.
            String nl = System.getProperty("line.separator");

            // The parent directory is created on demand, so the temp directory need not exist
            // beforehand.
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            FileOutputStream os = new FileOutputStream(file);
            try {
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                for (IDMapping mapping : ids.values()) {
                    out.write(mapping.toString());
                    out.write(nl);
                }
                out.flush();
            }
            finally {
                // The writer was already flushed, so closing the underlying stream finishes the
                // file; the finally block also closes it when a write fails.
                os.close();
            }
        }
        catch (IOException e) {
            throw new IOException(String.format("Error writing file: %s: %s", file.getAbsolutePath(), e.getMessage()), e);
        }
    }

    /** Replace a file, by moving another file. */
    private void replace(File old, File replacement) throws IOException {
        assert old.isAbsolute();

        File parent = old.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // renameTo can fail when the target already exists on some platforms. In that case the old
        // page is deleted and the rename retried once, and a second failure is reported with both
        // paths.
        if (!replacement.renameTo(old)) {
            old.delete();

            if (parent != null) {
                parent.mkdirs();
            }

            if (!replacement.renameTo(old)) {
                throw new IOException(String.format("Unable to replace file: " +
                        "old=%s, new=%s",
                        old.getAbsolutePath(),
                        replacement.getAbsolutePath()));
            }
        }
    }

    /** Convert to page file. */
    private File toPageFile(UUID artifactSetId) {
        String fileName = toFileName(artifactSetId);
        return new File(pageDir, fileName);
    }

    /** Convert to temp file. */
    private File toTempFile(UUID artifactSetId) {
        String fileName = toFileName(artifactSetId);
        return new File(tempDir, fileName);
    }

    /** Convert to file name. */
    private String toFileName(UUID artifactSetId) {
        // The top 16 bits of the ID pick the page, so page numbers run from 0 to 65535. Example:
        // an ID beginning 1234abcd- gives msb >>> 48 = 0x1234 and the file name "ptrs-1234".
        long msb = artifactSetId.getMostSignificantBits();
        return String.format(PAGE_PATTERN, (int) (msb >>> 48));
    }

    // Partially implement Lifecycle

    /** Start the pointer store. */
    private void start0() {
        // start0 and stop0 run only through the lifecycle listener set up in the constructor.
        lockMan.start();
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");
        }
    }

    /** Stop the pointer store. */
    private void stop0() {
        lockMan.stop();
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");
        }
    }
}
