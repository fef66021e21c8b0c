package com.torrotix.security.authentication;

import com.torrotix.security.SecurityUser;

/**
 * Binds a user to the current thread as the user the thread works for.
 */
public class CurrentUserHelper {

    private static final ThreadLocal<CurrentUserHelper> current = new ThreadLocal<CurrentUserHelper>();

    private final SecurityUser user;

    public CurrentUserHelper(SecurityUser user) {
        this.user = user;
    }

    public static boolean hasCurrent() {
        return current.get() != null;
    }

    /** The helper bound to the current thread, or <code>null</code>. */
    public static CurrentUserHelper getCurrent() {
        return current.get();
    }

    /**
     * Binding replaces any helper already bound to this thread.
     */
    public void bindCurrentThread() {
        current.set(this);
    }

    /**
     * Clears the thread's binding whichever helper is bound, not only this one; a pooled thread
     * keeps its binding until removed.
     */
    public void unbindThread() {
        current.remove();
    }
}
