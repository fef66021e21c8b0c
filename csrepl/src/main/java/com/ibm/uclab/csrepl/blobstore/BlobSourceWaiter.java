/*
 * Wraps a BlobSource so that other threads can block until the fetch from it is reported as
 * succeeded or failed. The state starts at GETTING. setGetSuccess moves it once to SUCCESS or
 * FAILURE and wakes all waiters, and await returns whether the fetch succeeded.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;
import java.io.InputStream;

class BlobSourceWaiter implements BlobSource {
    private static final int GETTING = 0;
    private static final int SUCCESS = 1;
    private static final int FAILURE = 2;
    
    private final BlobSource src;
    private int state;

    BlobSourceWaiter(BlobSource src) {
        this.src = src;
    }
    
    @Override
    public InputStream get() throws IOException {
        return src.get();
    }
    
    synchronized void setGetSuccess(boolean success) {
        // Only one outcome can be reported; a second call throws.
        if (state != GETTING) {
            throw new IllegalStateException("Not getting: " + state);
        }
        if (success) {
            state = SUCCESS;
        }
        else {
            state = FAILURE;
        }
        notifyAll();
    }
    
    synchronized boolean await() {
        try {
            while (state == GETTING) {
                wait();
            }
            return state == SUCCESS;
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // When interrupted, it gives up waiting and reports no success with the interrupt flag
            // restored, since no fetch is known to have succeeded.
            return false;
        }
    }
}
