package com.torrotix.commons.fileutils.sync;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implements synchronization behavior for a directory and its contents.
 * 
 */
class SynchronizedDirectory {
    /**
     * Logger.
     */
    private static final Logger log = Logger.getLogger(SynchronizedDirectory.class);

    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************

    private static final int MAX_TRY_COUNT = Integer
        .getInteger("com.torrotix.commons.fileutils.sync.SynchronizedDirectory.maxTryCount", 10);

    /**
     * Both the retry count and the sleep between retries, in milliseconds, can be overridden
     * through system properties; the defaults are 10 tries and 100 ms.
     */
    private static final long RETRY_SLEEP = Long
        .getLong("com.torrotix.commons.fileutils.sync.SynchronizedDirectory.retrySleep", 100);

    //**********************************************************************************************
    // INSTANCE VARIABLES
    //**********************************************************************************************

    /* Reference to the directory that is synchronized */
    private final File synchronizedDir;
    
    /* Reference to the file used to actually lock and unlock the directory */
    private final File lockFile;
    
    /* Reference to the file that is touched when accessed */
    private final File accessedFile;
    
    /* Holds the threads that are currently using this directory */
    private final Set/*<Thread>*/ threads = Collections.synchronizedSet(new HashSet());
    /* Holds the threads that are waiting to use this directory */
    private final List/*<Thread>*/ queue = Collections.synchronizedList(new LinkedList());
    
    /* Mutex used for locking and unlocking */
    private final Object mutex = new Object();
    
    /* Number of threads currently reading the directory */
    private int readerCount = 0;
    
    /* Channel used to lock the directory */
    private FileChannel lockFileChannel;
    
    /* Lock that is held by this directory object */
    private FileLock fileLock;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    /**
     * Construct a SynchronizedDirectory with the specified lock file.
     * @param synchronizedDir the directory that is synchronized
     * @param lockFile the file used to lock this directory
     * @param accessedFile the file used to record and update the last access time for this directory
     */
    public SynchronizedDirectory(File synchronizedDir, File lockFile, File accessedFile) {
        this.synchronizedDir = synchronizedDir;
        this.lockFile = lockFile;
        this.accessedFile = accessedFile;
    }

    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************

    protected synchronized void createDirectorySynchronizationFiles() throws IOException {
        // Retries while creation fails with IOException, sleeping between attempts, and rethrows
        // once i reaches MAX_TRY_COUNT. With the defaults that is up to 11 attempts and about one
        // second of sleeping.
        for (int i=0; ; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(RETRY_SLEEP);
                }
                catch (InterruptedException ie) {
                    // the sleep is shorter; the interrupt is kept for the caller
                    Thread.currentThread().interrupt();
                }
            }
            try {
                // The lock file and the accessed file may live outside the synchronized directory,
                // so each parent is created separately.
                createDirectories(this.synchronizedDir);
                
                createDirectories(this.getLockFile().getParentFile());
                this.getLockFile().createNewFile();
    
                createDirectories(this.getAccessedFile().getParentFile());
                this.getAccessedFile().createNewFile();
                
                break;
            }
            catch (IOException ioe) {
                if (i >= MAX_TRY_COUNT) {
                    throw ioe;
                }
            }
        }
    }
    
    /**
     * @return the last time the file was accessed
     * @throws IllegalStateException if not locked
     */
    public long getLastAccessTime() {
        // The accessed time is only meaningful while this object holds the file lock, because
        // writers touch the file under that lock.
        if (!isLocked()) {
            throw new IllegalStateException("not locked");
        }
        
        return getAccessedFile().lastModified();
    }
    
    /**
     * Obtain an exclusive write lock on the directory, and wait for all readers to end.
     * The lock must be released with endWriteAction().
     * @throws IOException when an I/O error occurs
     * @throws InterruptedException when the the thread was interrupted while waiting for the write lock.
     * @see SynchronizedDirectory#endWriteAction()
     */
    public void beginWriteAction() throws InterruptedException, IOException {
        // The lock and accessed files must exist before the thread queues, since the channel
        // opened later needs them.
        createDirectorySynchronizationFiles();
        final Thread thread = Thread.currentThread();
        // The thread is recorded in the use set before queuing, so isInUse() reports true while it
        // waits.
        this.threads.add(thread);
        this.queue.add(thread); 
        
        synchronized (this.mutex) {
            // A thread that fails or is interrupted before it begins its action leaves the queue
            // and the use set again, so the threads behind it do not wait for it forever.
            boolean begun = false;
            try {
                checkBeginWriteActionPreCond();

                // Threads are served in arrival order: only the head of the queue may go ahead. The
                // writer stays at the head until endWriteAction, which blocks later readers and
                // writers.
                while (!thread.equals(this.queue.get(0))) {
                    this.mutex.wait();
                }

                // A writer at the head of the queue waits until every active reader has ended and
                // released the shared lock.
                while (readerCount > 0) {
                    this.mutex.wait();
                }

                checkBeginWriteActionLockPreCond();
            
                // Open a channel to the lock file.
                this.lockFileChannel = openChannel(this.getLockFile());
            
                // If locking fails or is interrupted, the channel is closed and cleared, so the
                // consistency checks see both the lock and the channel as null.
                boolean successful = false;
            
                try {
                    this.fileLock = this.lockFileChannel.lock();
                    this.updateAccessedTime();
                
                    successful = true;
                }
                catch (FileLockInterruptionException flie) {
                    // An interrupted file lock is reported as InterruptedException, matching the
                    // declared contract of an interrupted wait.
                    throw new InterruptedException(flie.getMessage());
                }
                finally {
                    if (!successful) {
                        try {
                            this.closeChannel(this.lockFileChannel, this.getLockFile());
                        }
                        catch (Throwable t) {
                            // ignore
                        }
                        finally {
                            this.fileLock = null;
                            this.lockFileChannel = null;
                        }
                    }
                }
                begun = true;
            }
            finally {
                if (!begun) {
                    leaveQueue(thread);
                }
            }
        }

        // After a successful begin, the write lock is held and no readers are counted.
        checkBeginWriteActionPostCond();
    }

    /**
     * Releases the exclusive write lock obtained with beginWriteAction().  
     * @throws IOException when an I/O error occurs
     */
    public void endWriteAction() throws IOException {
        Thread thread = Thread.currentThread();
        synchronized (this.mutex) {
            checkEndWriteActionPreCond();

            try {
                try {
                    // The channel is closed even when releasing the lock fails, and any
                    // IOException from either step is ignored so the state below is always reset.
                    unlockChannel(this.fileLock, this.getLockFile());
                }
                finally {
                    this.lockFileChannel.close();
                }
            }
            catch (IOException ignore) {
                // ignore
            }
            finally {
                this.fileLock = null;
                this.lockFileChannel = null;
                
                // Waiters are woken before this thread leaves the queue, but they cannot run until
                // the mutex is released. By then the new queue head is visible to them.
                this.mutex.notifyAll();
    
                this.queue.remove(thread);
                this.threads.remove(thread);
            }

            checkEndWriteActionPostCond();
        }
    }
    
    /**
     * Tells the filesystem that the current thread is performing
     * a shared read. 
     * The lock must be released with endReadAction().
     * 
     * @throws IOException if an error occurs creating the synchronization file or channel
     * @throws InterruptedException when interrupted by <code>Thread.interrupt()</code>
     * 
     * @see SynchronizedDirectory#endReadAction()
     */
    public void beginReadAction() throws InterruptedException, IOException {
        // Readers queue behind any waiting writer in arrival order, and then leave the queue at
        // once so later readers can join them.
        createDirectorySynchronizationFiles();
        final Thread thread = Thread.currentThread();
        this.threads.add(thread);
        this.queue.add(thread);  
        synchronized (this.mutex) {
            // A thread that fails or is interrupted before it begins its action leaves the queue
            // and the use set again, so the threads behind it do not wait for it forever.
            boolean begun = false;
            try {
                checkBeginReadActionPreCond();
                while (!thread.equals(this.queue.get(0))) {
                    this.mutex.wait();
                }
                checkBeginReadActionLockPreCond();

                // Only the first reader opens the channel and takes the file lock; later readers share
                // it through readerCount.
                if (this.readerCount == 0) {
                    final File file = this.getLockFile();
                
                    // Open a channel to the lock file.
                    this.lockFileChannel = openChannel(file);
                
                    boolean successful = false;
                
                    try {
                        try {
                            this.fileLock = lockChannel(this.lockFileChannel, file);
                            this.updateAccessedTime();
        
                            successful = true;
                        }
                        catch (FileLockInterruptionException flie) {
                            throw new InterruptedException(flie.getMessage());
                        }
                    }
                    finally {
                        if (!successful) {
                            try {
                                this.closeChannel(this.lockFileChannel, file);
                            }
                            catch (Throwable t) {
                                // ignore
                            }
                            finally {
                                this.fileLock = null;
                                this.lockFileChannel = null;
                            }
                        }
                    }
                }
                // Leaving the queue and notifying lets the next queued thread check whether it is now
                // the head.
                this.readerCount++;
                this.queue.remove(thread);
                this.mutex.notifyAll();
                begun = true;
            }
            finally {
                if (!begun) {
                    leaveQueue(thread);
                }
            }
        }
        
        checkBeginReadActionPostCond();
    }

    /**
     * Tells the filesystem that the current thread is no longer
     * performing a shared read. Allows the writer to go
     * if all other readers are done.
     * @see SynchronizedDirectory#beginReadAction()
     */
    public void endReadAction() {
        synchronized (this.mutex) {
            checkEndReadActionPreCond();
            
            // The last reader releases the file lock and closes the channel, so the pair goes back
            // to null, null as checkLockConsistent requires.
            this.readerCount--;
            
            if (this.readerCount == 0) {
                try {
                    try {
                        unlockChannel(this.fileLock, this.getLockFile());
                    }
                    catch (IOException ioe) {
                        // ignore
                    }
                    finally {
                        this.fileLock = null;
                    }
                }
                finally {
                    try {
                        this.closeChannel(this.lockFileChannel, this.getLockFile());
                    }
                    catch (IOException ioe) {
                        // ignore
                    }
                    finally {
                        this.lockFileChannel = null;
                    }
                }
            }

            // Wakes a writer that is waiting for readerCount to reach zero.
            this.mutex.notifyAll();
            this.threads.remove(Thread.currentThread());

            checkEndReadActionPostCond();
        }
    }
    
    /**
     * Records the current thread in the directory's "use" set.
     */
    public void addCurrentThreadToUseSet() {
        // Marks the thread as using the directory without taking any lock. Nothing in this class
        // removes it except endReadAction or endWriteAction.
        this.threads.add(Thread.currentThread());
    }
    
    /**
     * @return <code>false</code> if no threads are currently using this directory (the use set is empty)
     */
    public boolean isInUse() {
        return !this.threads.isEmpty();
    }

    //**********************************************************************************************
    // PROTECTED METHODS
    //**********************************************************************************************

    /**
     * Updates the accessed time atomically by locking it for writing by the current thread.
     * @throws IOException if an error occurs
     */
    protected void updateAccessedTime() throws IOException {
        // The accessed file is locked for the touch, and the mutex serializes this step with the
        // other lock-state changes in this object.
        synchronized (this.mutex) {
            final File file = this.getAccessedFile();
        
            // Open the channel
            final FileChannel channel = openChannel(file);
            
            try {
                // Lock
                final FileLock fileLock = lockChannel(channel, this.getAccessedFile());
                
                try {
                    // Touch the file
                    file.setLastModified(System.currentTimeMillis());
                }
                finally {
                    // Release
                    unlockChannel(fileLock, file);
                }
            }
            finally {
                // Close the channel
                closeChannel(channel, file);
            }
        }
    }

    //**********************************************************************************************
    // PROTECTED METHODS
    //**********************************************************************************************

    protected File getAccessedFile() {
        return this.accessedFile;
    }

    protected File getLockFile() {
        return this.lockFile;
    }
    
    protected void createDirectories(File dir) throws IOException {
        // Strips trailing "/." components. For example, "a/b/." becomes "a/b" before mkdirs is
        // called.
        while (dir.getPath().endsWith(File.separator + ".")) {
            dir = dir.getParentFile();
        }
        // The result of mkdirs is ignored; the isDirectory test below decides success, which also
        // covers a directory that already exists.
        dir.mkdirs();
        if (!dir.isDirectory()) {
            if (dir.isFile()) {
                throw new IOException(String.format("Unable to create directory %s: path is a file", dir.getAbsolutePath()));
            }
            throw new IOException(String.format("Unable to create directory %s", dir.getAbsolutePath()));
        }        
    }

    protected FileChannel openChannel(File file) throws IOException {
        FileChannel result = null;
        File parent = file.getParentFile();

        if (log.isDebugEnabled()) {
            log.debug("Opening channel to \"" + file.getAbsolutePath() + "\"");
        }

        // Retries opening the channel with the same limits as createDirectorySynchronizationFiles,
        // re-creating the parent each time in case it was removed in between.
        for (int i=0; ; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(RETRY_SLEEP);
                }
                catch (InterruptedException ie) {
                    // the sleep is shorter; the interrupt is kept for the caller
                    Thread.currentThread().interrupt();
                }
            }

            try {
                createDirectories(parent);
                result = new RandomAccessFile(file, "rw").getChannel();
            }
            catch (IOException ioe) {
                if (i < MAX_TRY_COUNT) {
                    continue;
                }
                
                throw ioe;
            }
            
            if (result == null) {
                throw new AssertionError("Channel is null");
            }
            
            break;
        }

        return result;
    }
    
    protected void closeChannel(FileChannel channel, File file) throws IOException {
        channel.close();
        
        if (log.isDebugEnabled()) {
            log.debug("Closed channel to \"" + file.getAbsolutePath() + "\"");
        }
    }
    
    protected FileLock lockChannel(FileChannel channel, File file) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Locking channel to \"" + file.getAbsolutePath() + "\"");
        }

        // Try to lock the channel
        FileLock result = channel.lock(0, Long.MAX_VALUE, false);

        if (log.isDebugEnabled()) {
            log.debug("Locked channel to \"" + file.getAbsolutePath() + "\"");
        }
        
        return result;
    }
    
    protected void unlockChannel(FileLock lock, File file) throws IOException {
        // Release the lock
        lock.release();
    
        if (log.isDebugEnabled()) {
            log.debug("Unlocked channel to \"" + file.getAbsolutePath() + "\"");
        }
    }

    //**********************************************************************************************
    // PRIVATE METHODS
    //**********************************************************************************************

    /**
     * Takes a thread that could not begin its action out of the queue and the use set, and wakes
     * the threads waiting behind it. Called with the mutex held.
     */
    private void leaveQueue(Thread thread) {
        this.queue.remove(thread);
        this.threads.remove(thread);
        this.mutex.notifyAll();
    }

    /**
     * Checks to make sure the locking state is consistent.
     * @param op the operation name to be used in the exception message if this check fails.
     * @throws IllegalStateException if the lock state is in an inconsistent state
     */
    private void checkLockConsistent(final String op) {
        // Either both the lock and the channel are null, or both are set and the lock is valid.
        boolean consistent = 
            (this.fileLock == null && this.lockFileChannel == null) || 
            (this.fileLock != null && this.lockFileChannel != null && this.fileLock.isValid());
        
        if (!consistent) {
            invalidLockState(op);
        }
    }
    
    /**
     * @return <code>true</code> if locked
     */
    private boolean isLocked() {
        return this.fileLock != null && this.lockFileChannel != null && this.fileLock.isValid();
    }
    
    private void invalidLockState(final String op) {
        throw new IllegalStateException(
            "Invalid lock state for op " + op 
            + ": lockFile=" + this.lockFile 
            + " readerCount=" + this.readerCount
            + " fileLock=" + this.fileLock
            + " lockFileChannel=" + this.lockFileChannel);
    }
    
    private void checkBeginWriteActionPreCond() {
        checkLockConsistent("beginWriteAction");

        if (this.readerCount < 0) {
            invalidLockState("beginWriteAction");
        }
    }
    
    private void checkBeginWriteActionLockPreCond() {
        checkLockConsistent("beginWriteAction");

        if (this.readerCount != 0 || this.isLocked()) {
            invalidLockState("beginWriteAction");
        }
    }
    
    private void checkBeginWriteActionPostCond() {
        checkLockConsistent("beginWriteAction");
        
        if (this.readerCount != 0 || !this.isLocked()) {
            invalidLockState("beginWriteAction");
        }
    }
    
    private void checkEndWriteActionPreCond() {
        checkLockConsistent("endWriteAction");
        
        if (this.readerCount != 0 || !this.isLocked()) {
            invalidLockState("endWriteAction");
        }
    }
    
    private void checkEndWriteActionPostCond() {
        checkLockConsistent("endWriteAction");
                
        if (this.readerCount != 0 || this.isLocked()) {
            invalidLockState("endWriteAction");
        }
    }

    private void checkBeginReadActionPreCond() {
        checkLockConsistent("beginReadAction");

        if (this.readerCount < 0) {
            invalidLockState("beginReadAction");
        }
    }

    private void checkBeginReadActionLockPreCond() {
        checkLockConsistent("beginReadAction");

        if (this.readerCount < 0) {
            invalidLockState("beginReadAction");
        }

        if (this.readerCount == 0 && this.isLocked()) {
            invalidLockState("beginReadAction");
        }

        if (this.readerCount > 0 && !this.isLocked()) {
            invalidLockState("beginReadAction");
        }
    }

    private void checkBeginReadActionPostCond() {
        checkLockConsistent("beginReadAction");

        if (this.readerCount <= 0 || !this.isLocked()) {
            invalidLockState("beginReadAction");
        }
    }

    private void checkEndReadActionPreCond() {
        checkLockConsistent("endReadAction");

        if (this.readerCount <= 0 || !this.isLocked()) {
            invalidLockState("endReadAction");
        }
    }

    private void checkEndReadActionPostCond() {
        checkLockConsistent("endReadAction");

        if (this.readerCount < 0) {
            invalidLockState("endReadAction");
        }

        if (this.readerCount == 0 && this.isLocked()) {
            invalidLockState("endReadAction");
        }

        if (this.readerCount > 0 && !this.isLocked()) {
            invalidLockState("endReadAction");
        }
    }
}
