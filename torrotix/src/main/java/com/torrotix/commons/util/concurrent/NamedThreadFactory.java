/*
 * Creates threads named from a fixed prefix and a counter shared by all threads this factory
 * makes; the AtomicInteger keeps numbers unique when newThread runs on several threads at once,
 * starting at 1.
 */
package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "name-1", "name-2", ... in the given mode.
 */
public class NamedThreadFactory implements ThreadFactory {

    public enum ThreadMode {
        DAEMON
    }

    private final String name;
    private final ThreadMode mode;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, ThreadMode mode) {
        this.name = name;
        this.mode = mode;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        // Any mode but DAEMON, null included, gives a non-daemon thread.
        thread.setDaemon(mode == ThreadMode.DAEMON);
        return thread;
    }
}
