package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Eliminates redundant concurrent identical requests.
 */
public class AsmConnectorMerging 
implements AsmConnector {
    /**
     * Subordinate instance.
     */
    private final AsmConnector conn;
    /**
     * Active information requests.
     */
    private final ConcurrentHashMap<UUID, Future<UUID>> active;
    
    /**
     * Creates a new instance.
     * @param conn subordinate instance
     */
    public AsmConnectorMerging(final AsmConnector conn) {
        this.conn = conn;
        // A concurrency level of 4 is only a sizing hint for the map of in-flight requests.
        this.active = new ConcurrentHashMap<UUID, Future<UUID>>(
            /* initialCapacity */ 16, /* loadFactor */ 0.75f, 
            /* concurrencyLevel */ 4);
    }
    
    public String toString() {
        return getClass().getSimpleName() + "[" + conn + "]";
    }
    
    /**
     * Gets the remote artifact set table ID of the
     * specified local artifact set ID.
     * <p>
     * This method removes duplicate concurrent requests for the
     * same artifact set ID, and only one of those duplicate
     * requests is actually executed; the rest just waits for 
     * the result of the one actually executing.
     * 
     * @param localId local client cluster member ID
     * @param artifactSetId the ID of an existing local artifact set
     * @return ID, or {@code null} if not found
     * @throws IOException if an error occurs
     */
    public UUID getBlobId(final UUID localId, final UUID artifactSetId)
    throws IOException {
        // The loop ends when this thread runs the request itself, when another thread's request
        // yields an ID, or when this thread is interrupted.
        UUID blobId = null;
        // One task is created up front and reused on each retry, so it runs at most once, and only
        // if it wins putIfAbsent.
        final FutureTask<UUID> newFut = createFuture(localId, artifactSetId);
        for (;;) {
            // Only the thread whose putIfAbsent finds no entry executes the request. Others wait
            // on the entry already present.
            Future<UUID> oldFut = active.putIfAbsent(artifactSetId, newFut);
            if (oldFut == null) {
                try {
                    return getWithNewFuture(newFut);
                } finally {
                    // The two-argument remove drops only this thread's own task. An entry another
                    // thread has since installed is left in place.
                    active.remove(artifactSetId, newFut);
                }
            } else {
                // If the other thread's request returns null or fails, this thread loops and
                // retries, possibly becoming the executor. With an uninterrupted waiter, a null
                // result is never returned from this branch.
                blobId = getWithOldFuture(oldFut);
                if (blobId != null) {
                    return blobId;
                } else if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
            }
        }
    }
    
    /**
     * Gets the mapping reader.
     * @param localId local client cluster member ID
     * @return reader, or {@code null} if no mapping available
     * @throws IOException if an error occurs
     */
    public IDMappingReader getMappingReader(final UUID localId)
    throws IOException {
        return conn.getMappingReader(localId);
    }
    
    /**
     * Starts asynchronous operations, if any.
     */
    public void start() {
        conn.start();
    }
    
    /**
     * Stops asynchronous operations, if any.
     */
    public void stop() {
        conn.stop();
    }
    
    /**
     * Creates the future for the specified request.
     * @param localId local client cluster member ID
     * @param artifactSetId artifact set UUID
     * @return future
     */
    private FutureTask<UUID> createFuture(final UUID localId, 
            final UUID artifactSetId) {
        Callable<UUID> c = new Callable<UUID>() {
            public UUID call() 
            throws IOException {
                return conn.getBlobId(localId, artifactSetId);
            }
        };
        return new FutureTask<UUID>(c);
    }
    
    /**
     * Gets the blob ID from the specified future.
     * @param future future
     * @return ID, or {@code null} if an error occurs
     */
    private UUID getWithOldFuture(final Future<UUID> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's loop sees it and returns null instead of
            // retrying.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            // A failure in another thread's request is not passed on. The waiter retries with its
            // own request.
            return null;
        }
    }
    
    /**
     * Gets the blob ID from the specified future.
     * @param future future
     * @return ID, or {@code null} if an error occurs
     */
    private UUID getWithNewFuture(final FutureTask<UUID> future) 
    throws IOException {
        try {
            // Runs the task on the calling thread, so get() returns at once and no executor is
            // needed.
            future.run();
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            // Unwraps the task failure so callers see the original IOException or unchecked
            // throwable. Anything else is wrapped in an IOException.
            Throwable cause = e.getCause();
            if (cause == null) {
                throw new IOException(e.getMessage(), e);
            } else if (cause instanceof IOException) {
                throw (IOException)cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            } else if (cause instanceof Error) {
                throw (Error)cause;
            } else {
                throw new IOException(cause.getMessage(), cause);
            }
        }
    }
}
