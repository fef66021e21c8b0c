/*
 * Keeps the persisted mapping from artifact set IDs to blob IDs in a PtrStore, and turns each
 * successful change into blob work: a BlobCleanup for the old and new blob and, after a set, a
 * BlobReplication of the new blob. Without a connector the mapping is edited locally through
 * compare-and-set retry loops. With one, local edits are refused or ignored, getBlobId reads the
 * remote value and copies it into the store, and a BackgroundSynchronizer is launched with
 * synchronizeInterval. Connector, security and geo tags are configured before start. The Lifecycle
 * listener then runs start0 and stop0, which start and stop the collaborators in opposite orders.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.asm.security.AsmSecurity;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.lifecycle.LifecycleThreadFactory;
import com.ibm.uclab.csrepl.ptrstore.IDMapping;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Default implementation. Maintains the persisted ID-to-BID mapping.
 */
public class ArtifactSetManagerImpl implements ArtifactSetManager {
    private static final Logger log =
            Logger.getLogger(ArtifactSetManagerImpl.class);
    /**
     * Read with Long.getLong, so the value is a system property in milliseconds; it is handed to
     * BackgroundSynchronizer.
     */
    private static final String SYNCHRONIZE_INTERVAL_KEY =
            ArtifactSetManagerImpl.class.getCanonicalName() +
            ".synchronizeInterval";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private static final long SYNCHRONIZE_INTERVAL_DEFAULT = 60 * 60 * 1000;
    /**
     * Read with Integer.getInteger in the constructor; it sets both core and maximum size of
     * throttledExecutor, so a value below 1 makes the ThreadPoolExecutor constructor throw
     * IllegalArgumentException.
     */
    private static final String MAX_BG_REPLICATIONS_KEY =
            "com.ibm.uclab.csrepl.blobstore.BlobStoreImpl" +
            ".maxBackgroundReplications";
    private static final int MAX_BG_REPLICATIONS_DEFAULT = 3;

    /**
     * Drives start0 and stop0 and answers isStarted and isStopped, which the setters use to reject
     * changes after start or stop.
     */
    private final Lifecycle lifecycle;
    private final UUID id;
    private final PtrStore store;
    private final BlobManager bm;
    /**
     * Cached pool with no thread limit; it runs the background synchronizer and the cleanup and
     * replication tasks that follow single-mapping changes.
     */
    private final ExecutorService executor; // not throttled
    /**
     * Fixed-size pool used only by synchronizeWithRemote, so a full sync never runs more than the
     * configured number of replications at once.
     */
    private final ExecutorService throttledExecutor; // blob replication tasks
    /**
     * Runs the task in the caller's thread, so cleanups during synchronization finish before the
     * next mapping is handled.
     */
    private final Executor synchronousExecutor;
    private final long synchronizeInterval;
    /**
     * Blob IDs whose replication is queued or running; the same blob is not replicated twice at
     * once, and the task removes its ID when it ends.
     */
    private final Set<UUID> activeBackgroundReplications;
    private AsmConnector connector;
    private boolean replicationEnabled;
    private boolean backgroundSynchronizationEnabled;
    /**
     * Starts empty, so no mapping is replicated by synchronizeWithRemote until tags are set; "*"
     * matches every mapping.
     */
    private Set<String> interestedGeoTags;
    private AsmSecurity security;

    /**
     * Only stores collaborators and builds the pools; nothing is started until start() runs start0
     * through the lifecycle.
     */
    public ArtifactSetManagerImpl(UUID id, PtrStore store, BlobManager bm) {
        this.lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            @Override
            public void onStart() {
                start0();
            }

            @Override
            public void onStop() {
                stop0();
            }
        });
        this.id = id;
        this.store = store;
        this.bm = bm;
        LifecycleThreadFactory threadFactory =
                new LifecycleThreadFactory(
                        "ASM[" + id + "]-worker");
        // Both pools share one thread factory, so their threads carry the same "ASM[id]-worker"
        // name prefix.
        this.executor = Executors.newCachedThreadPool(threadFactory);
        Integer maxBgReplications =
                Integer.getInteger(MAX_BG_REPLICATIONS_KEY,
                        MAX_BG_REPLICATIONS_DEFAULT);
        // Core equals maximum, and the LinkedBlockingQueue is unbounded, so extra tasks wait in
        // the queue instead of creating threads or being rejected.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                maxBgReplications, maxBgReplications,
                60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                threadFactory);
        // Lets even core threads exit after 60 idle seconds, so the pool holds no threads between
        // synchronizations.
        pool.allowCoreThreadTimeOut(true);
        this.throttledExecutor = pool;
        this.synchronousExecutor = new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        };
        this.synchronizeInterval = Long.getLong(
                SYNCHRONIZE_INTERVAL_KEY, SYNCHRONIZE_INTERVAL_DEFAULT);
        // Synchronized wrapper because the set is updated from worker threads when replication
        // tasks finish.
        this.activeBackgroundReplications =
            Collections.synchronizedSet(new HashSet<UUID>());
        this.replicationEnabled = true;
        this.backgroundSynchronizationEnabled = true;
        this.interestedGeoTags = Collections.emptySet();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }

    @Override
    public void start() {
        lifecycle.start();
    }

    @Override
    public void stop() {
        lifecycle.stop();
    }

    /**
     * Any connector may be set before start; after start only a first connector may be added, and
     * it is started and begins background synchronization at once.
     */
    public synchronized void setConnector(AsmConnector connector) {
        if (lifecycle.isStopped()) {
            throw new IllegalStateException("Stopped");
        }
        // Blocks replacing or clearing an existing connector once started, since reads and the
        // synchronizer already depend on it.
        if (lifecycle.isStarted() && this.connector != null) {
            throw new IllegalStateException(
                    "Connector cannot change after start");
        }
        if (log.isDebugEnabled()) {
            log.debug("Setting connector: " + connector);
        }
        this.connector = connector;
        if (lifecycle.isStarted() && connector != null) {
            connector.start();
            startSynchronizingWithRemote();
        }
    }

    /**
     * Returns the geo tags in which replication occurs.
     *
     * @return a set containing the tags, which may contain "*" as a wildcard
     */
    public synchronized Set<String> getInterestedGeoTags() {
        return Collections.unmodifiableSet(interestedGeoTags);
    }

    /**
     * Sets the geo tags in which replication occurs.
     *
     * @param interestedGeoTags the tags to replicate, or null for none.
     *        "*" is a wildcard meaning "any tag".
     */
    public synchronized void setInterestedGeoTags(
            Collection<String> interestedGeoTags) {
        if (lifecycle.isStopped()) {
            throw new IllegalStateException("Stopped");
        }
        // A null argument after start is still accepted and resets the tags to empty; only a
        // non-null change is refused.
        if (lifecycle.isStarted() && interestedGeoTags != null) {
            throw new IllegalStateException(
                    "Tags cannot change after start");
        }
        // The argument is copied into a new HashSet, so later changes to the caller's collection
        // have no effect.
        Set<String> tags = Collections.emptySet();
        if (interestedGeoTags != null) {
            tags = new HashSet<String>(interestedGeoTags);
        }
        if (log.isDebugEnabled()) {
            log.debug("Setting interested geo tags: " + interestedGeoTags);
        }
        this.interestedGeoTags = tags;
    }

    public synchronized AsmSecurity getSecurity() {
        return security;
    }

    public synchronized void setSecurity(AsmSecurity security) {
        if (lifecycle.isStopped()) {
            throw new IllegalStateException("Stopped");
        }
        // Same rule as the connector: after start, security may only be set if none was set, and a
        // new one is started here.
        if (lifecycle.isStarted() && this.security != null) {
            throw new IllegalStateException(
                    "Security cannot change after start");
        }
        if (log.isDebugEnabled()) {
            log.debug("Setting security: " + security);
        }
        this.security = security;
        if (lifecycle.isStarted() && security != null) {
            security.start();
        }
    }

    public synchronized void setReplicationEnabled(boolean replicationEnabled) {
        this.replicationEnabled = replicationEnabled;
    }

    @Override
    public UUID getId() {
        return id;
    }

    /**
     * Reads and remembers the blob ID associated with the given artifact set
     * ID. The remote store is consulted if connected, otherwise the local one.
     */
    @Override
    public UUID getBlobId(UUID artifactSetId) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Get-blob-ID: asid=" + artifactSetId);
        }
        // The connector is read once under the lock, so the whole call uses one consistent choice
        // of remote or local.
        AsmConnector c = getConnector();
        if (c != null) {
            if (log.isDebugEnabled()) {
                log.debug("Get-blob-ID: using remote");
            }
            UUID blobId = c.getBlobId(id, artifactSetId);
            // A missing remote mapping removes the local one, and a found one overwrites it;
            // either change triggers cleanup, and a set also triggers replication, on executor.
            if (blobId == null) {
                removeBlobId0(artifactSetId, executor);
            } else {
                setBlobId0(artifactSetId, blobId);
            }
            if (log.isDebugEnabled()) {
                log.debug("Get-blob-ID result (remote): id=" + blobId);
            }
            return blobId;
        } else {
            UUID blobId = store.getBlobId(artifactSetId);
            if (log.isDebugEnabled()) {
                log.debug("Get-blob-ID result (local): id=" + blobId);
            }
            return blobId;
        }
    }

    /**
     * Remembers the given blob ID associated with the given artifact set ID.
     */
    @Override
    public void setBlobId(UUID artifactSetId, UUID blobId) throws IOException {
        // While connected, the remote side owns the mapping, so direct local writes throw rather
        // than diverge from it.
        if (getConnector() != null) {
            throw new UnsupportedOperationException("Local modification " +
                    "disabled");
        }
        setBlobId0(artifactSetId, blobId);
    }

    @Override
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException {
        // An artifact set with no mapping has no tags; the empty set returned is immutable.
        IDMapping m = store.getMapping(artifactSetId);
        if (m == null) {
            return Collections.emptySet();
        }
        return m.getGeoTags();
    }

    @Override
    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags)
            throws IOException {
        if (getConnector() != null) {
            throw new UnsupportedOperationException("Local modification " +
                    "disabled");
        }
        // A set that has no mapping is left alone; tags are attached only to an existing mapping.
        IDMapping mapping = store.getMapping(artifactSetId);
        if (mapping == null) {
            return;
        }
        // compareAndSetMapping returns null on success, otherwise the mapping now stored; the loop
        // retries with that as the new expected value, so a concurrent change is kept and the tags
        // are reapplied on top of it.
        do {
            IDMapping expected = mapping;
            IDMapping update = mapping.withGeoTags(geoTags);
            mapping = store.compareAndSetMapping(expected, update);
        } while (mapping != null);
    }

    /**
     * Forgets the blob ID associated with the given artifact set ID.
     */
    @Override
    public void removeBlobId(UUID artifactSetId) throws IOException {
        // Unlike setBlobId, removal while connected is a silent no-op rather than an exception.
        if (getConnector() != null) {
            return; // Ignored when connected
        }
        removeBlobId0(artifactSetId, executor);
    }

    /**
     * Conditionally overwrites the given blob ID associated with the given
     * artifact set ID.
     *
     * @param expectedBlobId the expected old value; may be null
     * @param updateBlobId the replacement value; may be null
     * @return null on success, otherwise the current value
     */
    @Override
    public UUID compareAndSetBlobId(
            UUID artifactSetId, UUID expectedBlobId, UUID updateBlobId)
            throws IOException {
        if (getConnector() != null) {
            throw new UnsupportedOperationException("Local modification " +
                    "disabled");
        }
        return compareAndSetBlobId0(artifactSetId, expectedBlobId,
                updateBlobId);
    }

    /**
     * Conditionally forgets the blob ID associated with the given artifact set
     * ID.
     *
     * @param expectedBlobId the expected old value; may be null
     * @return null on success, otherwise the current value
     */
    @Override
    public UUID compareAndRemoveBlobId(UUID artifactSetId, UUID expectedBlobId)
            throws IOException {
        // Returns null, which callers read as success, even though nothing was removed.
        if (getConnector() != null) {
            return null; // Ignored when connected
        }
        return compareAndRemoveBlobId0(artifactSetId, expectedBlobId,
                executor);
    }

    @Override
    public long estimateDiskUsage(UUID id) throws IOException {
        // A new estimator is built for each call; it reads the store and blob manager directly.
        return new AsmUsageEstimator(log, store, bm).estimate(id);
    }

    @Override
    public IDMappingReader getMappingReader() throws IOException {
        // The security check runs only when a security object is set; with none, any caller gets
        // the reader, which the caller must close.
        AsmSecurity sec = getSecurity();
        if (sec != null) {
            sec.assertCanGetMappings();
        }
        return store.getMappingReader();
    }

    synchronized AsmConnector getConnector() {
        return connector;
    }

    /**
     * Package-private hooks that a subclass overrides to switch off cleanup, replication or
     * background synchronization.
     */
    boolean isCleanupEnabled() {
        return true;
    }

    synchronized boolean isReplicationEnabled() {
        return replicationEnabled;
    }

    synchronized boolean isBackgroundSynchronizationEnabled() {
        return backgroundSynchronizationEnabled;
    }

    synchronized void setBackgroundSynchronizationEnabled(
            boolean backgroundSynchronizationEnabled) {
        this.backgroundSynchronizationEnabled =
                backgroundSynchronizationEnabled;
    }

    /**
     * Runs in three passes: note every local artifact set ID, copy every remote mapping into the
     * store and strike it from that list, then remove what is left, so the store ends up equal to
     * the remote view. If replication is enabled, a fourth pass replicates each mapping whose geo
     * tags are of interest and waits for those tasks. Example: local {A, B}, remote {B, C} gives B
     * updated, C added, A removed.
     */
    void synchronizeWithRemote() throws IOException {
        AsmConnector connector = getConnector();
        if (connector == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Synchronizing ptrstore with remote: " + connector);
        }
        // Filled from the local store before any remote reads, so mappings added by this sync are
        // never scheduled for removal.
        Set<UUID> toRemove = new HashSet<UUID>();

        IDMappingReader reader = store.getMappingReader();
        try {
            IDMapping m;
            while ((m = reader.read()) != null) {
                toRemove.add(m.getArtifactSetId());
            }
        } finally {
            reader.close();
        }

        // Each remote mapping goes through setMapping, which cleans up old blobs inline but does
        // not replicate; replication is left to the pass below.
        reader = connector.getMappingReader(id);
        try {
            IDMapping m;
            while ((m = reader.read()) != null) {
                if (log.isTraceEnabled()) {
                    log.trace(String.format("Setting mapping: asid=%s, bid=%s",
                            m.getArtifactSetId(), m.getBlobId()));
                }
                setMapping(m);
                toRemove.remove(m.getArtifactSetId());
            }
        } finally {
            reader.close();
        }
        // Leftover IDs exist locally but not remotely; they are removed with the synchronous
        // executor, so their cleanups finish before replication starts.
        for (UUID id : toRemove) {
            if (log.isTraceEnabled()) {
                log.trace("Removing mapping: asid=" + id);
            }
            removeBlobId0(id, synchronousExecutor);
        }
        if (isReplicationEnabled()) {
            // Each queued replication task releases one permit when it ends, even if it throws.
            Semaphore completed = new Semaphore(0);
            int queued = 0;
            reader = store.getMappingReader();
            try {
                for (IDMapping m; (m = reader.read()) != null;) {
                    String tag = getTagOfInterest(m);
                    if (tag != null) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Artifact set %s has " +
                                    "tag %s; replicating",
                                    m.getArtifactSetId(), tag));
                        }
                        // replicateBlobs returns false when the blob is already being replicated,
                        // so only tasks that will release a permit are counted. Example: 5 tagged
                        // mappings with one blob already in flight give queued = 4 and acquire(4).
                        if (replicateBlobs(m.getArtifactSetId(),
                                m.getBlobId(),
                                throttledExecutor, completed)) {
                            queued++;
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("No tag of interest in " +
                                    "%s; not replicating",
                                    m.getArtifactSetId()));
                        }
                    }
                }
            } finally {
                reader.close();
            }
            // Blocks until every task queued by this pass has finished, so a sync is complete only
            // after its replications are.
            try {
                completed.acquire(queued);
            } catch (InterruptedException e) {
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Synchronization complete");
        }
    }

    /**
     * Starts by expecting no mapping; a mismatch returns the stored blob ID, which becomes the
     * next expected value. Example: store holds B; the first call with null returns B, the second
     * with B succeeds and returns null.
     */
    private void removeBlobId0(UUID artifactSetId, Executor exec)
            throws IOException {
        UUID id = null;
        do {
            UUID expected = id;
            id = compareAndRemoveBlobId0(artifactSetId, expected, exec);
        } while (id != null);
    }

    /**
     * Same retry as removeBlobId0: the returned current ID becomes the expected value until the
     * swap succeeds, so the new blob ID always wins over whatever was stored.
     */
    private void setBlobId0(UUID artifactSetId, UUID blobId)
            throws IOException {
        UUID id = null;
        do {
            UUID expected = id;
            id = compareAndSetBlobId0(artifactSetId, expected, blobId);
        } while (id != null);
    }

    /**
     * On success, cleanup of the old and new blob and replication of the new blob are both queued
     * on the unthrottled executor, and the replication has no semaphore to release.
     */
    private UUID compareAndSetBlobId0(
            UUID artifactSetId, UUID expectedBlobId, UUID updateBlobId)
            throws IOException {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Compare-and-set-blob-ID: asid=%s, expected=%s, update=%s",
                    artifactSetId, expectedBlobId, updateBlobId));
        }
        UUID id = store.compareAndSetBlobId(
                artifactSetId, expectedBlobId, updateBlobId);
        // A non-null result means the expected value did not match; nothing was changed, so no
        // blob work is scheduled.
        if (id == null) {
            cleanupBlobs(artifactSetId, expectedBlobId, updateBlobId,
                    executor);
            replicateBlobs(artifactSetId, updateBlobId, executor, null);
        }
        if (log.isDebugEnabled()) {
            log.debug("Compare-and-set-blob-ID result: " + id);
        }
        return id;
    }

    /**
     * The executor argument lets synchronization run the cleanup inline, while ordinary calls run
     * it in the background.
     */
    private UUID compareAndRemoveBlobId0(UUID artifactSetId,
            UUID expectedBlobId, Executor exec) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Compare-and-remove-blob-ID: asid=%s, " +
                    "expected=%s", artifactSetId, expectedBlobId));
        }
        UUID id = store.compareAndRemoveBlobId(artifactSetId, expectedBlobId);
        // Only a successful removal cleans up, with no new blob to pass on.
        if (id == null) {
            cleanupBlobs(artifactSetId, expectedBlobId, null, exec);
        }
        if (log.isDebugEnabled()) {
            log.debug("Compare-and-remove-blob-ID result: " + id);
        }
        return id;
    }

    /**
     * Called from start0 and from setConnector after start, so each connector added while started
     * launches one synchronizer.
     */
    private void startSynchronizingWithRemote() {
        if (!isBackgroundSynchronizationEnabled()) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Starting background synchronization thread");
        }
        executor.execute(
                new BackgroundSynchronizer(this, synchronizeInterval));
    }

    /**
     * Does nothing when cleanup is disabled; otherwise one BlobCleanup task gets both the old and
     * the new blob ID.
     */
    private void cleanupBlobs(UUID artifactSetId,
            UUID oldBlobId, UUID newBlobId, Executor exec) {
        if (!isCleanupEnabled()) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Cleanup-blobs: asid=%s, old=%s, new=%s",
                    artifactSetId, oldBlobId, newBlobId));
        }
        exec.execute(new BlobCleanup(bm, oldBlobId, newBlobId));
    }

    /**
     * Returns true only when a task was handed to exec. It returns false when replication is
     * disabled or the blob is already in activeBackgroundReplications, and in those cases
     * completed is never released.
     */
    private boolean replicateBlobs(UUID artifactSetId,
            final UUID newBlobId, Executor exec, final Semaphore completed) {
        if (!isReplicationEnabled()) {
            return false;
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Replicate-blobs: asid=%s, new=%s",
                    artifactSetId, newBlobId));
        }
        final BlobReplication br = new BlobReplication(bm, newBlobId);
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    br.run();
                } finally {
                    // The nested finally makes the permit release even if removing the ID throws,
                    // so synchronizeWithRemote cannot wait forever on a task that ran.
                    try {
                        activeBackgroundReplications.remove(newBlobId);
                    } finally {
                        if (completed != null) {
                            completed.release();
                        }
                    }
                }
            }
        };
        // The check and add happen under the set's lock, so two callers racing on one blob ID
        // schedule only one task.
        synchronized (activeBackgroundReplications) {
            if (!activeBackgroundReplications.add(newBlobId)) {
                if (log.isDebugEnabled()) {
                    log.debug("Skipping replication: already in progress: " +
                            newBlobId);
                }
                return false;
            }
        }
        // The ID is added before execute, so a task that ends at once still finds its ID to
        // remove.
        exec.execute(r);
        return true;
    }

    /**
     * Starts the blob manager and store first, then security, then the connector and its
     * synchronizer, so remote synchronization only starts once local storage is running.
     */
    private void start0() {
        bm.start();
        store.start();
        if (security != null) {
            security.start();
        }
        if (connector != null) {
            connector.start();
            startSynchronizingWithRemote();
        }
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");
        }
    }

    /**
     * Shuts down in roughly the reverse of start0's order; shutdownNow interrupts running workers
     * without waiting for them.
     */
    private void stop0() {
        if (connector != null) {
            connector.stop();
        }
        executor.shutdownNow();
        throttledExecutor.shutdownNow();
        if (security != null) {
            security.stop();
        }
        store.stop();
        bm.stop();
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");
        }
    }

    /**
     * Same compare-and-set retry as setBlobId0, but on whole mappings, so geo tags from the remote
     * side are copied too.
     */
    private void setMapping(IDMapping update) throws IOException {
        IDMapping mapping = null;
        do {
            IDMapping expected = mapping;
            mapping = store.compareAndSetMapping(expected, update);
            if (mapping == null) {
                // Cleanup runs only when an existing mapping was replaced, comparing its blob with
                // the new one; a first write with null expected schedules none.
                if (expected != null) {
                    UUID asid = expected.getArtifactSetId();
                    cleanupBlobs(
                            asid, expected.getBlobId(), update.getBlobId(),
                            synchronousExecutor);
                }
            }
        } while (mapping != null);
    }

    /**
     * Returns the first interested tag found on the mapping, or null when none match and the
     * mapping is not replicated. Example: mapping tags {eu, us} with interest {us} gives "us".
     */
    private String getTagOfInterest(IDMapping mapping) {
        Set<String> tags = mapping.getGeoTags();
        // "*" on either side matches at once, so a mapping tagged "*" is replicated by every node
        // with any tag list.
        if (tags.contains("*") || interestedGeoTags.contains("*")) {
            return "*";
        }
        for (String t : interestedGeoTags) {
            if (tags.contains(t)) {
                return t;
            }
        }
        return null;
    }

}
