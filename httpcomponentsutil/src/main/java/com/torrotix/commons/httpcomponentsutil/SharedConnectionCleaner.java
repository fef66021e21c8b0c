package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.Check;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * A single daemon thread that cleans idle connections of all tracked httpClients.
 * <br>
 * The thread polls every 10 seconds and closes connections of each
 * tracked httpClient that have been idle longer than its timeout.
 * <br>
 * If an httpClient was garbage collected, its reference is removed.
 */
class SharedConnectionCleaner extends Thread {
    private static final Logger log = Logger.getLogger(SharedConnectionCleaner.class);
    private static SharedConnectionCleaner sharedInstance;

    /**
     * Refs to tracked clients, kept in a concurrent queue so that clients can be
     * added while the cleaner thread iterates and removes entries.
     */
    private final ConcurrentLinkedQueue<ClientRef> clientRefs = new ConcurrentLinkedQueue<>();

    /**
     * Weak reference to the httpClient so that a GC can occur correctly
     * compared to holding a hard reference.
     * <p>
     * The timeout is stored next to the client so that each client can have
     * a specific timeout. The ref is removed once the client has been
     * garbage collected.
     * <p>
     * Supports both CloseableHttpClient and DefaultHttpClient; the client
     * is cast to its actual type when calling closeIdleConnections().
     */
    static class ClientRef extends WeakReference<Object> {
        final long idleConnectionTimeout;

        ClientRef(Object client, long idleConnectionTimeout) {
            super(Check.nonNull(client));

            if (!(client instanceof DefaultHttpClient) && !(client instanceof CloseableHttpClient)) {
                // only support limited types
                throw new IllegalArgumentException("client is unsupported type: " + client.getClass().getName());
            }

            // Only negative values are replaced, giving 30 seconds; zero is stored as given.
            if (idleConnectionTimeout < 0) {
                idleConnectionTimeout = 30_000L;
            }
            this.idleConnectionTimeout = idleConnectionTimeout;
        }
    }

    /**
     * Tracks the given client for idle connections.
     *
     * @param client httpClient connections to track
     * @param idleConnectionTimeout idle time in milliseconds after which connections are closed
     */
    static synchronized void track(Object client, long idleConnectionTimeout) {
        // The synchronized method ensures only one cleaner thread is created and started, on the
        // first call.
        if (sharedInstance == null) {
            sharedInstance = new SharedConnectionCleaner();
            sharedInstance.start();
        }
        sharedInstance.track0(client, idleConnectionTimeout);
    }

    SharedConnectionCleaner() {
        setName("Idle connection cleaner [shared]");
        // As a daemon thread, it does not keep the JVM running.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                // An interrupt during the sleep or a pass ends the loop for good. sharedInstance
                // still points at the finished thread, so track() never starts another one, and
                // refs added later are never visited.
                Thread.sleep(10_000L);
                // This iterator is weakly consistent: clients added during a pass may be picked up
                // now or on the next pass, and itr.remove() is allowed.
                Iterator<ClientRef> itr = clientRefs.iterator();
                while (itr.hasNext()) {
                    ClientRef ref = itr.next();
                    // Holding the result of get() in a local keeps the client strongly reachable
                    // until this pass is done with it.
                    Object client = ref.get();
                    if (client == null) {
                        // client gone, remove ref and continue
                        itr.remove();
                        continue;
                    }

                    ClientConnectionManager mgr;
                    try {
                        if (client instanceof CloseableHttpClient) {
                            mgr = ((CloseableHttpClient) client).getConnectionManager();
                        }
                        else if (client instanceof DefaultHttpClient) {
                            mgr = ((DefaultHttpClient) client).getConnectionManager();
                        }
                        else {
                            // we expect this never to be hit since ClientRef
                            // doesn't allow this, so sanity check it
                            log.error("Unsupported client type: " + client.getClass().getName());
                            itr.remove();
                            continue;
                        }

                        if (mgr != null) {
                            mgr.closeIdleConnections(ref.idleConnectionTimeout, TimeUnit.MILLISECONDS);
                        }
                    }
                    catch (Exception e) {
                        // log and drop the failing client so the thread keeps running for the others
                        log.error("Error in cleaner thread", e);
                        // A removed ref is never re-added, so one failure stops cleaning for that
                        // client permanently.
                        itr.remove();
                    }
                }
            }
        }
        catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Terminated by interrupt", e);
            }
        }
    }

    private void track0(Object client, long idleConnectionTimeout) {
        // Tracking the same client twice adds two refs, and each is cleaned with its own timeout.
        clientRefs.add(new ClientRef(client, idleConnectionTimeout));
    }
}
