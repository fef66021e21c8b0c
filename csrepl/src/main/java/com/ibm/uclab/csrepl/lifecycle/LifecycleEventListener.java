package com.ibm.uclab.csrepl.lifecycle;

/**
 * A lifecycle event listener.  The listener is called once when
 * a Lifecycle is started and once when it is stopped.
 */
public interface LifecycleEventListener {
    /**
     * Called at most once, inside the lifecycle's sync lock, on the first start.
     */
    public void onStart();
    /**
     * Called at most once, inside the sync lock, when the start count returns to zero.
     */
    public void onStop();
}
