package com.ibm.uclab.csrepl.lifecycle;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

/**
 * Creates daemon threads.  They are also tagged as worker threads, so that they
 * can safely use the Lifecycle to stop themselves when their owner is stopped
 * without having to explicitly call <code>setWorkerThread(true)</code> when
 * they start.
 */
public class LifecycleThreadFactory extends NamedThreadFactory {
    public LifecycleThreadFactory(String name) {
        super(name, ThreadMode.DAEMON);
    }
    
    @Override
    public Thread newThread(final Runnable r) {
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                // The flag is set inside the new thread because the registry is keyed by
                // Thread.currentThread(). The flag is never cleared here, which is harmless for
                // pool threads that stay workers until they die.
                Lifecycle.setWorkerThread(true);
                r.run();
            }
        };
        return super.newThread(wrapper);
    }
}
