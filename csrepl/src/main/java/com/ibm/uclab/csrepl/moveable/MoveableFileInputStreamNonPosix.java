/*
 * Wraps a read-only RandomAccessFile stream so it can be closed before a rename and reopened at
 * the same offset afterwards. Every stream operation except length holds the read side of a fair
 * read-write lock, while preMove takes the write side and leaves it held until postMove releases
 * it. Readers therefore block for the whole move, and the same thread must call preMove and then
 * postMove. A failed move sets broken, after which each locked operation throws IOException.
 */
package com.ibm.uclab.csrepl.moveable;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * A moveable input stream for non-posix systems.  This input
 * stream has the property where the file must be closed in order
 * to be renamed on non-posix systems.  Therefore, this input stream must 
 * block certain methods while a move is taking place.
 */
class MoveableFileInputStreamNonPosix extends MoveableFileInputStream {
    private static final Logger log = Logger.getLogger(MoveableFileInputStreamNonPosix.class);
    /**
     * Fair ordering keeps a waiting preMove from being starved by a steady run of reads.
     */
    private final ReentrantReadWriteLock lock;
    private SeekableInputStream in;
    /**
     * Once set, preRead rejects every later operation; postMove recomputes it after each move.
     */
    private boolean broken;
    private boolean closed;
    /**
     * Offset saved by preMove and restored by postMove.
     */
    private long pos;
    
    MoveableFileInputStreamNonPosix(File file) throws FileNotFoundException {
        in = SeekableInputStreams.adapt(new RandomAccessFile(file, "r"));
        lock = new ReentrantReadWriteLock(true);
    }
    
    @Override
    public int read() throws IOException {
        // preRead sits outside the try because it unlocks by itself when it throws; inside the
        // try, postRead would unlock a second time.
        preRead();
        try {
            return in.read();
        }
        finally {
            postRead();
        }
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        preRead();
        try {
            return in.read(b, off, len);
        }
        finally {
            postRead();
        }
    }
    
    @Override
    public void close() throws IOException {
        preRead();
        try {
            // Holding the read lock means close cannot interleave with a move, and postMove then
            // skips reopening.
            closed = true;
            in.close();
        }
        finally {
            postRead();
        }
    }
    
    @Override
    public long skip(long n) throws IOException {
        preRead();
        try {
            return in.skip(n);
        }
        finally {
            postRead();
        }
    }
    
    @Override
    public void seek(long position) throws IOException {
        preRead();
        try {
            in.seek(position);
        }
        finally {
            postRead();
        }
    }
    
    @Override
    public long position() throws IOException {
        preRead();
        try {
            return in.position();
        }
        finally {
            postRead();
        }
    }
    
    @Override
    public int available() throws IOException {
        preRead();
        try {
            return in.available();
        }
        finally {
            postRead();
        }
    }
    
    @Override
    public long length() throws IOException {
        // just return the in length, without taking the move lock
        return in.length();
    }
    
    @Override
    public void preMove() throws IOException {
        // Waits for in-flight reads to finish, then stays held after return.
        lock.writeLock().lock();
        boolean ok = false;
        try {
            if (closed == false) {
                pos = in.position();
                in.close();
            }
            ok = true;
        }
        finally {
            // If reading the position or closing threw, the stream is marked broken and the write
            // lock released here.
            if (ok == false) {
                broken = true;
                lock.writeLock().unlock();
            }
        }
    }
    
    @Override
    public void postMove(File newFile) {
        boolean ok = false;
        try {
            if (newFile != null) {
                if (closed == false) {
                    in = SeekableInputStreams.adapt(new RandomAccessFile(newFile, "r"));
                    // Restores the offset, e.g. after 100 bytes were read, the next read returns
                    // byte 100.
                    in.seek(pos);
                }
                ok = true;
            }
        }
        catch (IOException e) {
            log.error("File broken", e);
        }
        finally {
            // broken ends up true when newFile is null or the reopen threw.
            broken = !ok;
            lock.writeLock().unlock();
        }
    }
    
    @Override
    SeekableInputStream getIn() {
        // only for tests
        return in;
    }
    
    /**
     * Test helper that polls until at least len threads wait on the lock or millis run out,
     * sleeping at most 20 ms per round and subtracting the real elapsed time.
     */
    boolean awaitLockQueueLength(int len, long millis) 
            throws InterruptedException {
        int qlen;
        long waitStart = System.currentTimeMillis();
        while ( 
                (qlen = lock.getQueueLength()) < len &&
                millis > 0) 
        {
            long t = Math.min(millis, 20);
            Thread.sleep(t);
            long now = System.currentTimeMillis();
            millis -= (now - waitStart);
            waitStart = now;
        }
        return qlen >= len;
    }
    
    private void preRead() throws IOException {
        lock.readLock().lock();
        // Checked after the lock is acquired, so a move that failed while this thread waited is
        // still seen.
        if (broken) {
            lock.readLock().unlock();
            throw new IOException("file broken during move");
        }
    }
    
    private void postRead() {
        lock.readLock().unlock();
    }

}
