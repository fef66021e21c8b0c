package com.ibm.uclab.csrepl.lifecycle;

/**
 * This exception is used to indicate that the calling
 * code should immediately give up control of the current
 * thread.  It indicates that there is no work to
 * be done by the calling code.  It is intended as a hint
 * to the worker thread that it should stop itself.  It is NOT
 * an indication of a condition that should be reported back
 * to some component which is managing the worker.  It is
 * only an indication that the worker no longer needs to do its job.
 * 
 * This exception will only ever be thrown by calls to worker threads.
 */
public class LifecycleStoppedException extends RuntimeException {
    /**
     * This is unchecked, so worker code can let it propagate out of run() and end the thread
     * without declaring it.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Lifecycle throws this no-argument form only to threads registered with
     * setWorkerThread(true); the other constructors exist for callers that need a message or
     * cause.
     */
    public LifecycleStoppedException() {
        super();
    }
    
    public LifecycleStoppedException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public LifecycleStoppedException(String message) {
        super(message);
    }
    
    public LifecycleStoppedException(Throwable cause) {
        super(cause);
    }
}
