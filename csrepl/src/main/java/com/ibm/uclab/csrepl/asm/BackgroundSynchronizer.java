/*
 * Runs an endless loop on its thread that waits the configured interval and then asks the
 * ArtifactSetManagerImpl to synchronize with the remote server. The loop ends only on an
 * InterruptedException or a LifecycleStoppedException; every other failure is logged and the next
 * cycle follows.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.lifecycle.LifecycleStoppedException;

import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Logger;

/**
 * Background thread that synchronizes mappings for merging.
 */
class BackgroundSynchronizer 
implements Runnable {
    private static final Logger log = 
        Logger.getLogger(BackgroundSynchronizer.class);
    
    /**
     * ASM instance.
     */
    private final ArtifactSetManagerImpl asm;
    /**
     * Sync interval in milliseconds.
     */
    private final long interval;
    
    /**
     * Creates a new instance.
     * @param asm ASM instance
     * @param interval sync interval in milliseconds
     */
    BackgroundSynchronizer(final ArtifactSetManagerImpl asm, 
            final long interval) {
        this.asm = asm;
        this.interval = interval;
    }
    
    public void run() {
        Thread t = Thread.currentThread();
        // Appends a suffix to the current thread's name so its log lines can be told apart.
        t.setName(t.getName() + ": synchronizer");
        
        while (true) {
            try {
                // Sleeping comes first, so the first synchronization happens one full interval
                // after run starts.
                Thread.sleep(interval);
                asm.synchronizeWithRemote();
            } catch (InterruptedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Terminated by interrupt", e);
                }
                return;
            } catch (HttpHostConnectException e) {
                // A refused connection is logged as a warning, with the stack trace only at debug
                // level, and the loop goes on. This catch must stay above the Throwable catch to
                // be reached.
                log.warn("Remote ASM server refused connection; " +
                        "skipping synchronization cycle.");
                if (log.isDebugEnabled()) {
                    log.debug("STACKTRACE", e);
                }
            } catch (LifecycleStoppedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Stopped", e);
                }
                return;
            } catch (Throwable e) {
                // Any other failure, errors included, is logged and the loop continues with the
                // next interval.
                log.error("Error while synchronizing", e);
            }
        }
    }
}
