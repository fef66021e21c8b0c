/*
 * Serves blobs from a local BlobStore and, once a BmConnector is set, fills misses by replicating
 * from a peer through that connector. start() and stop() go through a Lifecycle whose listener
 * calls start0 and stop0, which start the store then the connector and stop them in reverse order.
 * The connector can be set only once and not after stopping, and while one is set, local adds are
 * refused. replicateBlob and replicateBlobSync share the presence check and source creation,
 * differing only in calling store.startReplication or store.replicate.
 */
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;
import com.ibm.uclab.csrepl.blobstore.BlobSource;
import com.ibm.uclab.csrepl.blobstore.BlobStore;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

public class BlobManagerImpl implements BlobManager {

    private static final Logger log = Logger.getLogger(BlobManagerImpl.class);

    private final Lifecycle lifecycle;

    private final UUID id;

    private final BlobStore store;

    /**
     * Written only under this object's monitor through setConnector. Null means no peer, so
     * createSource returns null and replication does nothing.
     */
    private BmConnector connector;

    public BlobManagerImpl(UUID id, BlobStore store) {
        if (id == null)
            throw new NullPointerException("id");
        if (store == null)
            throw new NullPointerException("store");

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

    public synchronized void setConnector(BmConnector connector) {
        if (lifecycle.isStopped())
            throw new IllegalStateException("Stopped");

        if (this.connector != null)
            throw new IllegalStateException("Connector set");

        if (log.isDebugEnabled())
            log.debug("Setting connector: " + connector);

        this.connector = connector;
        // If the manager has already started, start0 has already run and will not run again, so
        // the new connector is started here.
        if (lifecycle.isStarted())
            connector.start();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public UUID addBlob(InputStream in) throws IOException {
        // While a connector is set the local store is fed only through replication, so adds
        // through this manager throw.
        if (getConnector() != null)
            throw new UnsupportedOperationException("Local modification disabled");

        return store.addBlob(in);
    }

    @Override
    public UUID addBlob(BlobInputSource in) throws IOException {
        if (getConnector() != null)
            throw new UnsupportedOperationException("Local modification disabled");

        return store.addBlob(in);
    }

    @Override
    public void removeBlobLocal(UUID blobId) throws IOException {
        store.removeBlob(blobId);
    }

    @Override
    public InputStream openBlob(UUID blobId) throws IOException {
        // A local hit returns at once. On a miss, replicateBlob runs and the store is asked again,
        // so the result can still be null when there is no connector, the peer lacks the blob, or
        // the store does not yet hold it.
        InputStream blob = store.openBlob(blobId);
        if (blob != null)
            return blob;

        replicateBlob(blobId);
        return store.openBlob(blobId);
    }

    @Override
    public InputStream openBlobLocal(UUID blobId) throws IOException {
        return store.openBlob(blobId);
    }

    @Override
    public void replicateBlob(UUID blobId) throws IOException {
        if (log.isTraceEnabled())
            log.trace("Replicating " + blobId);

        // A blob already in the store is not fetched again.
        if (store.hasBlob(blobId)) {
            if (log.isTraceEnabled())
                log.trace("Blob present; terminating replication");
            return;
        }

        BlobSource source = createSource(blobId);
        if (source == null)
            return;

        // The source is only a factory: the peer is not contacted until the store calls its get().
        store.startReplication(blobId, source);
    }

    @Override
    public void replicateBlobSync(UUID blobId) throws IOException {
        if (log.isTraceEnabled())
            log.trace("Replicating " + blobId);

        if (store.hasBlob(blobId)) {
            if (log.isTraceEnabled())
                log.trace("Blob present; terminating replication");
            return;
        }

        BlobSource source = createSource(blobId);
        if (source == null)
            return;

        store.replicate(blobId, source);
    }

    @Override
    public InputStream replicateAndOpenBlob(UUID blobId) throws IOException {
        // Unlike openBlob, no local check happens here first; replicateBlob's hasBlob test covers
        // it.
        replicateBlob(blobId);
        return store.openBlob(blobId);
    }

    @Override
    public long estimateDiskUsage(UUID id) throws IOException {
        return store.estimateDiskUsage(id);
    }

    /**
     * Synchronized so threads calling add, open or replicate see a connector set by setConnector
     * on another thread.
     */
    synchronized BmConnector getConnector() {
        return connector;
    }

    private void start0() {
        // The store starts before the connector, and stop0 stops the connector before the store.
        store.start();
        if (connector != null)
            connector.start();

        if (log.isDebugEnabled())
            log.debug(this + ": started");
    }

    private void stop0() {
        if (connector != null)
            connector.stop();
        store.stop();

        if (log.isDebugEnabled())
            log.debug(this + ": stopped");
    }

    private BlobSource createSource(final UUID blobId) {
        // The connector is read once under the lock and captured, so get() needs no lock.
        final BmConnector c = getConnector();
        if (c == null) {
            if (log.isTraceEnabled())
                log.trace("No remote connector; terminating replication");
            return null;
        }

        return new BlobSource() {
            @Override
            public InputStream get() throws IOException {
                // Passes this manager's own id, not the blob id, as the first argument, so the
                // peer learns who is asking along with which blob.
                InputStream blob = c.openBlob(id, blobId);

                if (log.isTraceEnabled() && blob == null)
                    log.trace("No remote blob " + id + "; terminating replication");

                return blob;
            }
        };
    }
}
