package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.Check;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;

/**
 * A daemon thread that closes the expired and idle connections of one httpClient.
 * <br>
 * The thread polls every 10 seconds and ends once the client was garbage collected.
 * {@link SharedConnectionCleaner} does the same for many clients in one thread.
 */
class ConnectionCleaner extends Thread {
    /**
     * Debug-level interrupt logs are built only when debug is enabled; errors are always logged.
     */
    private static final Logger log = Logger.getLogger(ConnectionCleaner.class);

    /** Weak reference so that the thread does not keep the client alive */
    private final WeakReference<CloseableHttpClient> clientRef;
    /**
     * Milliseconds, passed unchanged to closeIdleConnections on every pass.
     */
    private final long idleConnectionTimeout;

    /**
     * @param client httpClient whose connections to clean
     * @param idleConnectionTimeout idle time in milliseconds after which connections are closed
     */
    ConnectionCleaner(CloseableHttpClient client, long idleConnectionTimeout) {
        this.clientRef = new WeakReference<>(Check.nonNull(client));
        this.idleConnectionTimeout = idleConnectionTimeout;
        setName("Idle connection cleaner");
        // Daemon, so a running cleaner never keeps the JVM alive on its own.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Thread.sleep(10_000L);
                // The strong reference lives only for one pass and is dropped before the next
                // sleep, so the client can still be collected between passes.
                CloseableHttpClient client = clientRef.get();
                if (client == null) {
                    break;
                }
                ClientConnectionManager mgr = client.getConnectionManager();
                mgr.closeExpiredConnections();
                mgr.closeIdleConnections(idleConnectionTimeout, TimeUnit.MILLISECONDS);
            }
        }
        catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Terminated by interrupt", e);
            }
        }
        catch (RuntimeException e) {
            // A runtime exception from the connection manager ends the thread rather than
            // retrying.
            log.error("Error in cleaner thread", e);
        }
    }
}
