/*
 * Tests DirectoryAccessSynchronizer, which gives shared read access and exclusive write access per
 * directory. Helper threads made by start take read or write actions, and latches show whether an
 * action got in or is still waiting: a short wait that times out is taken to mean the thread is
 * blocked. The tests check that a lock file is created, that a writer and readers exclude each
 * other, that interrupted waiters leave the queue, and that released directories stop being
 * tracked.
 */
package com.torrotix.commons.fileutils.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryAccessSynchronizerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Like Runnable but allowed to throw checked exceptions, so the lambdas can call the
     * synchronizer's methods directly.
     */
    private interface Action {
        void run() throws Exception;
    }

    private static Thread start(final Action action) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    action.run();
                }
                catch (Exception e) {
                    // The wrapped failure only ends this thread; it does not fail the test, which
                    // judges success through the latches alone.
                    throw new RuntimeException(e);
                }
            }
        };
        thread.start();
        return thread;
    }

    @Test
    public void sharedReadsAndExclusiveWrite() throws Exception {
        // repo/. and repo name the same directory; the writer below locks repo and must still wait
        // for the reader of repo/., so both paths have to map to one lock.
        final File dir = new File(tmp.getRoot(), "repo/.");
        final DirectoryAccessSynchronizer sync = new DirectoryAccessSynchronizer();
        sync.beginReadAction(dir);
        // The first read action creates the lock file inside the directory.
        assertTrue(new File(tmp.getRoot(), "repo/.dir.lock").isFile());
        assertTrue(sync.getLastAccessTime(dir) > 0);

        // a second reader gets in while the first reads
        final CountDownLatch secondRead = new CountDownLatch(1);
        start(() -> {
            sync.beginReadAction(dir);
            secondRead.countDown();
            sync.endReadAction(dir);
        });
        assertTrue(secondRead.await(5, TimeUnit.SECONDS));

        // a writer waits for the reader to end
        final CountDownLatch writing = new CountDownLatch(1);
        final CountDownLatch endWrite = new CountDownLatch(1);
        Thread writer = start(() -> {
            sync.beginWriteAction(new File(tmp.getRoot(), "repo"));
            writing.countDown();
            endWrite.await();
            sync.endWriteAction(dir);
        });
        // A 300 ms timeout is taken to show that the writer is blocked by the main thread's open
        // read, which is ended just below.
        assertFalse(writing.await(300, TimeUnit.MILLISECONDS));
        sync.endReadAction(dir);
        assertTrue(writing.await(5, TimeUnit.SECONDS));

        // and a reader waits for the writer
        final CountDownLatch reading = new CountDownLatch(1);
        Thread reader = start(() -> {
            sync.beginReadAction(dir);
            reading.countDown();
            sync.endReadAction(dir);
        });
        // The new reader must be blocked while the writer holds the lock; counting endWrite down
        // lets the writer finish.
        assertFalse(reading.await(300, TimeUnit.MILLISECONDS));
        endWrite.countDown();
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        writer.join();
        reader.join();
        // Once every action has ended, no directory stays active.
        assertEquals(0, sync.getActiveSynchronizedDirSize());
    }

    @Test
    public void threadsInterruptedInTheQueueLeaveIt() throws Exception {
        final File dir = tmp.newFolder("repo");
        final DirectoryAccessSynchronizer sync = new DirectoryAccessSynchronizer();
        sync.beginWriteAction(dir);
        final CountDownLatch interrupted = new CountDownLatch(2);
        Action write = () -> sync.beginWriteAction(dir);
        Action read = () -> sync.beginReadAction(dir);
        for (Action action : new Action[] { write, read }) {
            Thread waiting = start(() -> {
                try {
                    action.run();
                }
                catch (InterruptedException expected) {
                    interrupted.countDown();
                }
            });
            // Spins until the thread is parked waiting on the held write lock, so the interrupt
            // reaches it while it is queued and not before it has called in.
            while (waiting.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
            waiting.interrupt();
        }
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        // Both interrupted waiters have left by now, so ending the write must let a new reader in;
        // a stale waiter left in the queue would block it.
        sync.endWriteAction(dir);

        final CountDownLatch reading = new CountDownLatch(1);
        start(() -> {
            sync.beginReadAction(dir);
            reading.countDown();
            sync.endReadAction(dir);
        }).join(5000);
        // A zero timeout reads the latch state after join without waiting again.
        assertTrue(reading.await(0, TimeUnit.SECONDS));
        assertEquals(0, sync.getActiveSynchronizedDirSize());
    }

    @Test
    public void unusedDirectoriesAreDroppedPastTheMaximum() throws Exception {
        // Three directories are used and released in turn on a synchronizer built with 2 and 1,
        // and the test expects only one entry to remain in its hash afterwards.
        DirectoryAccessSynchronizer sync = new DirectoryAccessSynchronizer(2, 1);
        for (String name : new String[] { "a", "b", "c" }) {
            File dir = tmp.newFolder(name);
            sync.beginWriteAction(dir);
            sync.endWriteAction(dir);
        }
        assertEquals(1, sync.getHashSize());
    }
}
