package com.torrotix.commons.web.proxy;

import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Read/write locks by key: any number of SHARED grants on a key, or one EXCLUSIVE grant. A grant
 * is not tied to the thread that took it, so any thread may release it.
 */
class KeyedLockManager {

    public enum Mode {
        SHARED,
        EXCLUSIVE
    }

    /** A granted lock on a key; releasing it again does nothing. */
    public class LockGrant {
        private final String key;
        private final Mode mode;
        private boolean released = false;

        LockGrant(String key, Mode mode) {
            this.key = key;
            this.mode = mode;
        }

        public void release() {
            synchronized (KeyedLockManager.this) {
                if (!released) {
                    released = true;
                    // Releasing an EXCLUSIVE grant, or the last SHARED one, removes the key, so
                    // the map holds only keys that are locked.
                    int holders = (mode == Mode.SHARED) ? holdersByKey.get(key) - 1 : 0;
                    if (holders == 0) {
                        holdersByKey.remove(key);
                    }
                    else {
                        holdersByKey.put(key, holders);
                    }
                    // All waiters are woken because they may wait on different keys or modes. Each
                    // one re-checks its own key.
                    KeyedLockManager.this.notifyAll();
                }
            }
        }
    }

    /** For each locked key, the number of SHARED grants, or -1 for an EXCLUSIVE one. */
    private final Map<String, Integer> holdersByKey = new HashMap<String, Integer>();

    /**
     * Waits until the lock can be granted.
     *
     * @throws InterruptedIOException if the thread is interrupted while waiting
     */
    public synchronized LockGrant lock(String key, Mode mode) throws InterruptedIOException {
        LockGrant result;
        // wait() gives up the monitor, so releases can run. Waking up does not mean the key is
        // free, hence the loop.
        while ((result = tryLock(key, mode)) == null) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored before the interrupt is reported as an
                // IOException.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted waiting for the lock on " + key);
            }
        }
        return result;
    }

    /**
     * @return the grant, or null when the key is locked in a mode that excludes this one
     */
    public synchronized LockGrant tryLock(String key, Mode mode) {
        Integer holders = holdersByKey.get(key);
        // EXCLUSIVE is granted only on an unlocked key. SHARED is granted while other SHARED
        // grants are held, even when an EXCLUSIVE request is waiting.
        if (mode == Mode.EXCLUSIVE && holders == null) {
            holdersByKey.put(key, -1);
        }
        else if (mode == Mode.SHARED && (holders == null || holders > 0)) {
            holdersByKey.put(key, holders == null ? 1 : holders + 1);
        }
        else {
            return null;
        }
        // Grants are not reentrant: a second EXCLUSIVE lock on a key already held waits until the
        // first grant is released.
        return new LockGrant(key, mode);
    }
}
