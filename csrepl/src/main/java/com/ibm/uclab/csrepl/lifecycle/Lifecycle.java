package com.ibm.uclab.csrepl.lifecycle;

import java.util.WeakHashMap;

/**
 * Lifecycle is a utility base-class that encapsulates basic start/stop
 * semantics for long-lived objects.  This class can be used to solve the
 * following common problems:
 * 
 * <ul>
 * <li>Managing start/stop semantics.</li>
 * <li>Protecting code from using objects that have not been started
 *     or have been stopped.</li>
 * <li>Telling worker threads to give up control of the current thread
 *     if the object has been stopped.</li>
 * <li>Providing a consistent synchronization point for all methods
 *     on a class.</li>
 * </ul>
 */
public class Lifecycle {
    /**
     * Weak keys let a thread that dies without calling setWorkerThread(false) drop out of the set
     * once it is collected. All access goes through the static synchronized methods, since
     * WeakHashMap itself is not thread-safe.
     */
    private static WeakHashMap<Thread, Boolean> workerThreads =
        new WeakHashMap<Thread, Boolean>();
    
    /**
     * Sets whether or not the current thread is a worker thread.  Worker
     * threads should call <code>setWorkerThread(true)</code> when they start
     * and <code>setWorkerThread(false)</code> when they stop.
     * 
     * Once a lifecycle has been stopped, worker threads get a
     * {@link LifecycleStoppedException} from it, while all other threads
     * get an IllegalStateException.
     * 
     * Worker threads should ALWAYS call
     * <code>setWorkerThread(false)</code> when they stop, otherwise another
     * object re-using the same Thread would treat it as a worker thread.
     * 
     * @param workerThread Whether or not the current thread is a worker thread.
     */
    public synchronized static void setWorkerThread(boolean workerThread) {
        Thread thread = Thread.currentThread();
        if (workerThread) {
            workerThreads.put(thread, true);
        }
        else {
            // Removing the entry, rather than storing false, keeps getWorkerThreadCount equal to
            // the number of threads flagged true.
            workerThreads.remove(thread);
        }
    }
    
    /**
     * @return <code>true</code> if the current thread is a worker thread.
     */
    private synchronized static boolean isWorkerThread() {
        Boolean wt = workerThreads.get(Thread.currentThread());
        // A thread that never called setWorkerThread has no entry and counts as an ordinary
        // thread.
        if (wt == null) {
            return false;
        }
        return wt.booleanValue();
    }
    
    /**
     * @return The number of worker threads in the worker-thread set.
     */
    synchronized static int getWorkerThreadCount() {
        return workerThreads.size();
    }

    private final Object sync;
    private final LifecycleEventListener listener;
    private boolean started;
    private boolean stopped;
    private int startCount;
    
    /**
     * @param sync The object to use to synchronize the lifecycle-object.  If
     *      this value is null, synchronization uses the lifecycle-object itself.
     * @param listener A listener for changes to this object.  May be null.
     */
    public Lifecycle(Object sync, LifecycleEventListener listener) {
        // The caller may pass a shared lock so the owner's own methods and the lifecycle checks
        // take the same monitor.
        if (sync == null) {
            sync = this;
        }
        this.sync = sync;
        this.listener = listener;
    }
    
    /**
     * Call to declare the object as started (active) and usable.  This method
     * may be called more than once so long as the object has not been stopped.
     */
    public void start() {
        synchronized (sync) {
            // Stopping is final, so any start after the last balancing stop fails, whatever the
            // start count was before.
            if (stopped) {
                if (isWorkerThread()) {
                    throw new LifecycleStoppedException();
                }
                throw new IllegalStateException("Stopped");
            }
            // The listener hears onStart only on the first start, while every start is counted so
            // stop can balance it.
            if (started == false) {
                started = true;
                if (listener != null) {
                    listener.onStart();
                }
            }
            startCount++;
        }
    }
    
    /**
     * Balances one call to {@link #start()}.  Once every start has been
     * balanced, the object is stopped (permanently inactive) and
     * CANNOT BE RE-STARTED.
     */
    public void stop() {
        synchronized (sync) {
            // This check comes before the count check, so stop on a never-started object throws
            // instead of returning quietly.
            if (started == false) {
                throw new IllegalStateException("Not started");
            }
            // This is only reached after the final stop, when the count is already zero, so extra
            // stops are ignored instead of driving the count negative.
            if (startCount == 0) {
                return;
            }
            startCount--;
            // For example, two starts need two stops: the first takes the count from 2 to 1 and
            // the second sets stopped and fires onStop.
            if (startCount == 0) {
                stopped = true;
                if (listener != null) {
                    listener.onStop();
                }
            }
        }
    }

    /**
     * @return The synchronization object for this lifecycle. 
     */
    public Object getSync() {
        return sync;
    }
    
    /**
     * Check whether the object is started and not stopped.
     * 
     * @throws IllegalStateException If the object has not been started, or
     *   has been stopped and the current thread is not a worker thread.  
     * @throws LifecycleStoppedException If the object has been stopped
     *   and the current thread is a worker thread.
     */
    public void checkActive() {
        synchronized (sync) {
            // The not-started case throws IllegalStateException even for worker threads; only a
            // stopped lifecycle gives workers LifecycleStoppedException.
            if (isStarted() == false) {
                throw new IllegalStateException("Not started");
            }
            if (isStopped()) {
                if (isWorkerThread()) {
                    throw new LifecycleStoppedException();
                }
                throw new IllegalStateException("Stopped");
            }
        }
    }
    
    public boolean isStarted() {
        synchronized (sync) {
            return started;
        }
    }
    
    public boolean isStopped() {
        synchronized (sync) {
            return stopped;
        }
    }
    
    /**
     * This is false both before the first start and after the final stop.
     */
    public boolean isActive() {
        synchronized (sync) {
            return started && stopped == false;
        }
    }
}
