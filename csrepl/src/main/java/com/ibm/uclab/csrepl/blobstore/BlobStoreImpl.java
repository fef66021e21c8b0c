package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.lifecycle.LifecycleThreadFactory;
import com.ibm.uclab.csrepl.moveable.MoveableFileInputStream;
import com.ibm.uclab.csrepl.moveable.MoveableFileInputStreamFactory;
import com.ibm.uclab.csrepl.moveable.MoveableFileInputStreamFactoryImpl;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * File-system based implementation of a blob store.
 * <p>
 * Directories that will be created on demand:
 *
 * <ul>
 * <li>[dir]/data/[2 hex]/[uuid] - the blobs, fanned out by the first two digits of the ID</li>
 * <li>[dir]/tmp/[uuid] - blobs being added or replicated</li>
 * </ul>
 * A blob's last-modified time is its last-access time: opening a blob touches it.
 */
public class BlobStoreImpl implements BlobStore {
    private static final Logger log = Logger.getLogger(BlobStoreImpl.class);

    /**
     * Read once in the constructor from a system property; changing it later has no effect on a
     * running store.
     */
    private static final String MAX_BG_REPLICATIONS_KEY =
            BlobStoreImpl.class.getCanonicalName() + ".maxBackgroundReplications";
    private static final int MAX_BG_REPLICATIONS_DEFAULT = 3;

    private final Lifecycle lifecycle;
    private final File dir;
    private final File dataDir;
    private final File tempDir;
    private final BlobReplicatorFactory replicatorFactory;
    private final DiskUsageEstimator estimator;
    private final MoveableFileInputStreamFactory moveableFactory;
    /**
     * Background replications; at most maxBackgroundReplications run at once and the rest wait.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Replications whose source is being fetched, by blob ID.
     */
    private final Map<UUID, BlobSourceWaiter> waiters;
    /**
     * Replications that are copying into their temp file, by blob ID.
     */
    private final Map<UUID, BlobReplicator> replicators;

    public BlobStoreImpl(File dir) {
        // Resolved against the working directory now, so every derived path and toString show the
        // full location.
        dir = dir.getAbsoluteFile();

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

        this.dir = dir;
        this.dataDir = new File(dir, "data");
        this.tempDir = new File(dir, "tmp");
        this.replicatorFactory = new BlobReplicatorFactoryImpl();
        this.estimator = new DiskUsageEstimator();
        // Probes in the temp dir, where replicated blobs are renamed while readers hold them open.
        this.moveableFactory = new MoveableFileInputStreamFactoryImpl(tempDir);

        // A missing or non-numeric property gives the default of 3.
        int max = Integer.getInteger(MAX_BG_REPLICATIONS_KEY, MAX_BG_REPLICATIONS_DEFAULT);
        // Core and maximum sizes are equal and the queue is unbounded, so extra replications wait
        // in the queue instead of adding threads.
        this.executor = new ThreadPoolExecutor(max, max, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new LifecycleThreadFactory("BlobStore-replicator"));
        // Lets idle threads exit after 60 seconds; without this, core threads would never time
        // out.
        this.executor.allowCoreThreadTimeOut(true);
        this.waiters = new HashMap<UUID, BlobSourceWaiter>();
        this.replicators = new HashMap<UUID, BlobReplicator>();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dir + "]";
    }

    @Override
    public void start() {
        lifecycle.start();
    }

    @Override
    public void stop() {
        lifecycle.stop();
    }

    @Override
    public UUID addBlob(InputStream src) throws IOException {
        lifecycle.checkActive();
        UUID id = UUID.randomUUID();
        try {
            IO.mkdirs(tempDir);
            OutputStream out = new FileOutputStream(getTempFile(id));
            try {
                IO.copy(src, out);
            }
            finally {
                out.close();
            }
            commitTempFile(id);
            return id;
        }
        finally {
            // Removes a partial copy after a failure; after a successful commit the rename has
            // already moved the file, so nothing is left to delete.
            deleteTempFile(id);
        }
    }

    @Override
    public UUID addBlob(BlobInputSource src) throws IOException {
        lifecycle.checkActive();
        UUID id = UUID.randomUUID();
        try {
            IO.mkdirs(tempDir);
            src.writeTo(getTempFile(id));
            commitTempFile(id);
            return id;
        }
        finally {
            deleteTempFile(id);
        }
    }

    /**
     * A blob still being replicated is served as it arrives; reads wait for the bytes not yet
     * copied.
     */
    @Override
    public InputStream openBlob(UUID blobId) throws IOException {
        lifecycle.checkActive();
        BlobReplicator r;
        synchronized (this) {
            r = replicators.get(blobId);
        }
        // Opened outside the store lock: the replicator calls back into the store while it holds
        // its own lock.
        if (r != null) {
            InputStream in = r.open();
            if (in != null) {
                return in;
            }
        }

        File file = getBlobFile(blobId);
        // The open and the touch hold the same lock as pruneBlob, so a blob cannot be pruned
        // between them.
        synchronized (this) {
            RandomAccessFile raf;
            try {
                raf = new RandomAccessFile(file, "r");
            }
            catch (FileNotFoundException e) {
                // A missing blob gives null, not an exception.
                return null;
            }
            // This touch is the access time that getBlobMeta reports and pruneBlob compares
            // against.
            file.setLastModified(System.currentTimeMillis());
            return SeekableInputStreams.adapt(raf);
        }
    }

    @Override
    public BlobMetadata getBlobMeta(UUID blobId) throws IOException {
        lifecycle.checkActive();
        try {
            BasicFileAttributes attrs =
                    Files.readAttributes(getBlobFile(blobId).toPath(), BasicFileAttributes.class);
            // The modification time is reported as the last access, because openBlob touches the
            // file.
            return new BlobMetadata(blobId, attrs.lastModifiedTime().toMillis(), attrs.size());
        }
        catch (NoSuchFileException e) {
            return null;
        }
    }

    @Override
    public Iterable<BlobMetadata> getAllBlobMeta() throws IOException {
        lifecycle.checkActive();
        return new Iterable<BlobMetadata>() {
            @Override
            public Iterator<BlobMetadata> iterator() {
                // Each iterator() call builds a new iterator, so every pass scans the store again.
                return new BlobMetadataIterator(BlobStoreImpl.this);
            }
        };
    }

    @Override
    public boolean hasBlob(UUID blobId) {
        lifecycle.checkActive();
        // Only a committed blob counts; one still being replicated gives false.
        return getBlobFile(blobId).isFile();
    }

    /**
     * Returns once the source has answered, so a blob that is arriving can be opened at once.
     */
    @Override
    public boolean startReplication(UUID blobId, BlobSource src) throws IOException {
        lifecycle.checkActive();
        BlobSourceWaiter waiter = reserve(blobId, src);
        if (waiter == null) {
            return false;
        }
        // Queued work; when all threads are busy, it waits behind earlier replications.
        executor.execute(new Replication(blobId, waiter));
        // Blocks until prepare or stop0 reports whether the source had the blob.
        return waiter.await();
    }

    /**
     * Copies on the calling thread and returns when the blob is in place.
     */
    @Override
    public boolean replicate(UUID blobId, BlobSource src) throws IOException {
        lifecycle.checkActive();
        BlobSourceWaiter waiter = reserve(blobId, src);
        if (waiter == null) {
            return false;
        }
        // Null means the source had no blob; prepare has already told the waiter.
        BlobReplicator r = prepare(blobId, waiter);
        if (r == null) {
            return false;
        }
        r.doReplicate();
        // Only this implementation exposes a copy error; for other replicators this method returns
        // true.
        if (r instanceof BlobReplicatorImpl && ((BlobReplicatorImpl) r).getError() != null) {
            throw ((BlobReplicatorImpl) r).getError();
        }
        return true;
    }

    @Override
    public void removeBlob(UUID blobId) throws IOException {
        lifecycle.checkActive();
        File file = getBlobFile(blobId);
        // A blob that is already gone is not an error; only a file that survives the delete is.
        if (!file.delete() && file.exists()) {
            throw new IOException("Unable to delete blob: " + file.getAbsolutePath());
        }
    }

    /**
     * The check and the delete hold the lock that openBlob holds while it touches a blob.
     */
    @Override
    public synchronized boolean pruneBlob(UUID blobId, long lastAccessed) throws IOException {
        lifecycle.checkActive();
        BlobMetadata meta = getBlobMeta(blobId);
        // A blob accessed after the given time is kept; an equal time still allows deletion.
        if (meta == null || meta.getLastAccessed() > lastAccessed) {
            return false;
        }
        return getBlobFile(blobId).delete();
    }

    /**
     * A blob being replicated counts what has arrived so far; a missing blob takes 0.
     */
    @Override
    public long estimateDiskUsage(UUID id) throws IOException {
        lifecycle.checkActive();
        BlobReplicator r;
        synchronized (this) {
            r = replicators.get(id);
        }
        if (r != null) {
            long usage = r.estimateDiskUsage(estimator, getTempFile(id));
            // -1 means the replicator cannot estimate, so the size of the committed file is used
            // instead.
            if (usage != -1) {
                return usage;
            }
        }
        return estimator.estimateFromFile(getBlobFile(id));
    }

    // Called by the replicators and the metadata iterator

    File getDataDir() {
        return dataDir;
    }

    synchronized void unregisterReplicator(BlobReplicator r) {
        // Called twice per replication, so only the registered instance is removed.
        if (replicators.get(r.getId()) == r) {
            replicators.remove(r.getId());
        }
    }

    MoveableFileInputStream openTempForInput(UUID id) throws FileNotFoundException {
        return moveableFactory.open(getTempFile(id));
    }

    /**
     * Ignores the result, since a missing temp file is the normal case after a commit.
     */
    void deleteTempFile(UUID id) {
        getTempFile(id).delete();
    }

    File commitTempFile(UUID id) throws IOException {
        File file = getBlobFile(id);
        IO.mkdirs(file.getParentFile());
        // Fails the commit and leaves the temp file for the caller's finally block to delete.
        if (!getTempFile(id).renameTo(file)) {
            throw new IOException("Unable to commit blob: " + file.getAbsolutePath());
        }
        return file;
    }

    // Helpers

    private File getBlobFile(UUID id) {
        String name = id.toString();
        // Example: ID ab12cd34-... is stored as data/ab/ab12cd34-..., which spreads blobs over at
        // most 256 directories.
        return new File(new File(dataDir, name.substring(0, 2)), name);
    }

    private File getTempFile(UUID id) {
        return new File(tempDir, id.toString());
    }

    /**
     * Reserves the replication of a blob. Returns null when the blob is present or already being
     * replicated; if its source is still being fetched, this first waits for the answer, so the
     * blob can be opened on return.
     */
    private BlobSourceWaiter reserve(UUID id, BlobSource src) {
        BlobSourceWaiter other;
        synchronized (this) {
            // Both checks and the insert below run under one lock, so only one caller reserves a
            // given blob.
            if (getBlobFile(id).isFile() || replicators.containsKey(id)) {
                return null;
            }
            other = waiters.get(id);
            if (other == null) {
                BlobSourceWaiter waiter = new BlobSourceWaiter(src);
                waiters.put(id, waiter);
                return waiter;
            }
        }
        // Waits outside the lock, because prepare must take it to release this waiter.
        other.await();
        return null;
    }

    /**
     * Fetches the source and registers a replicator that copies it into the temp file. Returns
     * null when the source has no blob: it answers null or FileNotFoundException (a 404 from a
     * peer). The waiter learns the outcome either way.
     */
    private BlobReplicator prepare(UUID id, BlobSourceWaiter waiter) throws IOException {
        BlobReplicator r = null;
        try {
            InputStream in;
            try {
                in = waiter.get();
            }
            catch (FileNotFoundException e) {
                in = null;
            }
            if (in != null) {
                long length = -1;
                if (in instanceof SeekableInputStream) {
                    // The length stays -1 when the stream cannot tell its size.
                    length = ((SeekableInputStream) in).length();
                }
                try {
                    IO.mkdirs(tempDir);
                    r = replicatorFactory.create(this, id, in, new FileOutputStream(getTempFile(id)), length);
                }
                finally {
                    // The stream is closed only when no replicator took it over.
                    if (r == null) {
                        IO.closeNoThrow(in);
                    }
                }
            }
        }
        finally {
            // Runs in finally so the waiter is always released, even when fetching the source
            // throws; otherwise callers in await would block for good.
            synchronized (this) {
                // Removing the waiter and registering the replicator happen under one lock, so
                // reserve never sees the blob as neither fetching nor copying.
                waiters.remove(id);
                if (r != null) {
                    replicators.put(id, r);
                }
            }
            // Signalled after the replicator is registered, so a woken caller finds it in
            // openBlob.
            waiter.setGetSuccess(r != null);
        }
        return r;
    }

    private void start0() {
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");
        }
    }

    private void stop0() {
        // Replications that never started tell their waiting callers that nothing came.
        for (Runnable r : executor.shutdownNow()) {
            Replication rep = (Replication) r;
            waiters.remove(rep.id);
            rep.waiter.setGetSuccess(false);
        }
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");
        }
    }

    /**
     * A background replication: fetches the source, then copies it.
     */
    private class Replication implements Runnable {
        private final UUID id;
        private final BlobSourceWaiter waiter;

        Replication(UUID id, BlobSourceWaiter waiter) {
            this.id = id;
            this.waiter = waiter;
        }

        @Override
        public void run() {
            try {
                BlobReplicator r = prepare(id, waiter);
                if (r != null) {
                    // Runs the copy on this pool thread.
                    r.run();
                }
            }
            catch (IOException e) {
                // prepare's finally block has already told the waiter the outcome; this only
                // records the failure.
                log.error("Replication failed: blobId=" + id, e);
            }
        }
    }
}
