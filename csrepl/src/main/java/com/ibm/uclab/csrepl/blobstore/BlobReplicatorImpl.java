/*
 * Copies one blob from an input stream to an output stream on a worker thread, while other threads
 * read the partly written data. After each chunk is written, the running byte total is pushed to
 * every open BlobReplicatorStream, so a reader blocks only until the bytes it needs exist. On
 * success the temp file is committed, and each reader is prepared for the move and then switched
 * to the committed file. On an I/O error every reader is failed with that error. The instance lock
 * guards done, the reader list and the error, and once done is set no new reader can open.
 */
package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.lifecycle.LifecycleStoppedException;
import com.ibm.uclab.csrepl.moveable.MoveableFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Performs concurrent blob replication to disk
 */
class BlobReplicatorImpl implements BlobReplicator {
    private static final Logger log = Logger.getLogger(BlobReplicatorImpl.class);

    /**
     * Thrown when a known expected length differs from the number of bytes actually copied; as an
     * IOException it reaches readers like any other copy failure.
     */
    public static class InconsistentBlobLengthException extends IOException {
        private static final long serialVersionUID = 1L;

        public InconsistentBlobLengthException() {
            super();
        }

        public InconsistentBlobLengthException(String message, Throwable cause) {
            super(message, cause);
        }

        public InconsistentBlobLengthException(String message) {
            super(message);
        }

        public InconsistentBlobLengthException(Throwable cause) {
            super(cause);
        }
    }
    
    private final BlobStoreImpl store;
    private final UUID id;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Expected byte count, or -1 when unknown; -1 skips the length check after copying.
     */
    private final long length;
    /**
     * Set once replication ends either way; after that open returns null and estimateDiskUsage
     * returns -1.
     */
    private boolean done;
    /**
     * Readers registered by open; created lazily and set back to null when finish hands them their
     * final outcome.
     */
    private List<BlobReplicatorStream> streams;
    /**
     * Failure recorded by finish(IOException); stays null after a successful commit.
     */
    private IOException error;
    
    BlobReplicatorImpl(BlobStoreImpl store, UUID id, InputStream in, OutputStream out, long length) {
        // -1 is allowed and means the length is unknown; anything lower is rejected.
        if (length < -1) {
            throw new IllegalArgumentException("invalid length: " + length);
        }
        this.store = store;
        this.id = id;
        this.in = in;
        this.out = out;
        this.length = length;
    }
    
    @Override
    public void run() {
        Thread t = Thread.currentThread();
        String name = t.getName();
        try {
            // Tags the thread name with the blob ID for the duration of the copy; the outer
            // finally restores it even if unregistering throws.
            t.setName(name + ": replicator[" + id + "]");
            try {
                doReplicate();
            }
            catch (LifecycleStoppedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Stopped", e);
                }
            }
            catch (Exception e) {
                log.error("Replication failed", e);
            }
            finally {
                store.unregisterReplicator(this);
            }
        }
        finally {
            t.setName(name);
        }
    }

    @Override
    public UUID getId() {
        return id;
    }
    
    @Override
    public synchronized InputStream open() throws IOException {
        // After completion there is no temp file to follow, so callers get null instead of a
        // stream.
        if (done) {
            return null;
        }
        MoveableFileInputStream temp = store.openTempForInput(id);
        BlobReplicatorStream s = new BlobReplicatorStream(this, temp, length);
        if (streams == null) {
            streams = new ArrayList<BlobReplicatorStream>();
        }
        streams.add(s);
        return s;
    }
    
    @Override
    public synchronized long estimateDiskUsage(DiskUsageEstimator est, File file) throws IOException {
        if (done) {
            // replication is done (success or failure)
            return -1;
        }
        
        // A missing file that estimates as 0 counts as not started and returns -1, while an
        // existing empty file returns 0 as in progress.
        long length = est.estimateFromFile(file);
        if (length == 0 && ! file.exists()) {
            // replication hasn't started yet
            return -1;
        }

        // replication is in progress
        return length;
    }
    
    /**
     * Called when a reader closes; does nothing after finish has cleared the list.
     */
    synchronized void unregisterStream(BlobReplicatorStream is) {
        if (streams != null) {
            streams.remove(is);
        }
    }

    @Override
    public void doReplicate() throws IOException {
        // The nested finallies fix the cleanup order: close the output, then commit or fail the
        // readers, delete the temp file, close the input, and finally unregister from the store.
        try {
            try {
                try {
                    long total = 0;
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            total += n;
                            // Pushes the running total after each write so waiting readers consume
                            // only bytes already written; after chunks of 8192 and 100 bytes they
                            // see 8192, then 8292.
                            update(total);
                        }
                        // With length 1000 and 999 bytes copied this throws; the finally still
                        // closes the output, and the catch below fails the readers instead of
                        // committing.
                        if (length != -1 && length != total) {
                            throw new InconsistentBlobLengthException(
                                    String.format("blob length inconsistent: id=%s expected=%d actual=%d",
                                    id, length, total));
                        }
                    }
                    finally {
                        out.close();
                    }
                    // Commit happens only after the output is closed and the length check has
                    // passed.
                    finish(total);
                }
                catch (IOException e) {
                    // Copy errors, length mismatches and a commit error rethrown by finish(total)
                    // all land here, so the error is recorded and doReplicate returns normally
                    // instead of rethrowing it.
                    finish(e);
                }
                finally {
                    // Runs after both outcomes, by which time the readers have already been
                    // switched or failed.
                    store.deleteTempFile(id);
                }
            }
            finally {
                in.close();
            }
        }
        finally {
            store.unregisterReplicator(this);
        }
    }
    
    /**
     * Holding the instance lock keeps open and finish from changing the list mid-iteration.
     */
    private synchronized void update(long total) {
        List<BlobReplicatorStream> ss = streams;
        if (ss != null) {
            for (BlobReplicatorStream s : ss) {
                s.update(total);
            }
        }
    }

    /**
     * Records the error and wakes every blocked reader with it; a later open returns null because
     * done is set.
     */
    private synchronized void finish(IOException error) {
        if (log.isDebugEnabled()) {
            log.debug("Replication completed with error", error);
        }
        done = true;
        this.error = error;
        BlobReplicatorStream[] running = clearStreams();
        if (running != null) {
            for (BlobReplicatorStream element : running) {
                element.fail(error);
            }
        }
    }
    
    /**
     * Runs under the instance lock, so open cannot add a reader between clearing the list and
     * switching the readers over.
     */
    private synchronized void finish(long total) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Replication completed without error");
        }
        done = true;
        
        BlobReplicatorStream[] running = clearStreams();
        // make any running streams work with the old file ref
        IOException[] moveErrors = null;
        if (running != null) {
            // first prepare streams for move
            // (release file handles, etc., but don't move the files)
            moveErrors = new IOException[running.length];
            for (int i = 0; i < running.length; i++) {
                try {
                    running[i].preMove();
                }
                catch (IOException e) {
                    moveErrors[i] = e;
                    log.error("Error pre-moving running stream", e);
                }
            }
        }
        
        IOException commitError = null;
        File newFile = null;
        try {
            // finalize the file
            newFile = store.commitTempFile(id);
        }
        catch (IOException e) {
            commitError = e;
            // After a commit failure the finally block still runs with commitError set, so each
            // stream is failed instead of left waiting; the rethrown error is the replication's.
            throw e;
        }
        finally {
            if (running != null) {
                // post-move everything simultaneously
                for (int i = 0; i < running.length; i++) {
                    // With three readers where the second failed preMove and the commit succeeded,
                    // readers one and three switch to the new file at the final total and reader
                    // two fails; a commit error fails every reader that has no preMove error of
                    // its own.
                    if (moveErrors[i] == null && commitError == null) {
                        running[i].postMove(total, newFile);
                    }
                    else if (moveErrors[i] != null) {
                        running[i].fail(moveErrors[i]);
                    }
                    else {
                        running[i].fail(commitError);
                    }
                }
            }
        }
    }
    
    /**
     * Callers hold the instance lock; the array snapshot lets finish act on the readers after the
     * list is dropped, so later unregisterStream calls do nothing.
     */
    private BlobReplicatorStream[] clearStreams() {
        BlobReplicatorStream[] running = null;
        if (streams != null) {
            running = streams.toArray(new BlobReplicatorStream[streams.size()]);
            streams = null;
        }
        return running;
    }

    /**
     * Null while replication runs or after success; set once finish(IOException) has run.
     */
    synchronized IOException getError() {
        return error;
    }
}
