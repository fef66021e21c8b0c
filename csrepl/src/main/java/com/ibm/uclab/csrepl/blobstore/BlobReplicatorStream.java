/*
 * Reads a blob that another thread is still writing, never reading past the byte count the writer
 * has reported. The writer calls update with its running total. It calls preMove and postMove to
 * move the reader to the committed file and mark the end of data, or fail to deliver an error. All
 * of this shared state is guarded by updateLock, which readers wait on. Reading itself is
 * serialized on the stream's own lock, so updates are not held up while a read is in progress.
 */
package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.moveable.MoveableFileInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

class BlobReplicatorStream extends SeekableInputStream {
    /**
     * Thrown instead of waiting when failIfWouldBlockForUpdate is set and no data is available
     * yet.
     */
    static class WouldBlockException extends IOException {
        private static final long serialVersionUID = 1L;
    }

    private final BlobReplicatorImpl saver;
    private final MoveableFileInputStream in;
    private final long length;
    /**
     * Lazily allocated one-byte buffer reused by single-byte reads.
     */
    private byte[] one;
    private final Object updateLock;
    /**
     * Bytes the writer has reported so far; update only lets it grow.
     */
    private long writePosition;
    /**
     * Bytes this reader has consumed; seek resets it.
     */
    private long readPosition;
    /**
     * Set only by postMove, meaning writePosition is now the final length.
     */
    private boolean eof;
    private IOException error;
    private boolean failIfWouldBlockForUpdate;
    
    BlobReplicatorStream(BlobReplicatorImpl saver, MoveableFileInputStream in, long length) {
        if (length < -1) {
            throw new IllegalArgumentException("invalid length: " + length);
        }
        this.saver = saver;
        this.updateLock = new Object();
        this.in = in;
        this.length = length;
    }
 
    @Override
    public synchronized int read() throws IOException {
        if (one == null) {
            one = new byte[1];
        }
        int n = read(one, 0, one.length);
        if (n == -1) {
            return n;
        }
        // Masking returns the byte as 0..255, so a 0xFF byte is not confused with -1.
        return one[0] & 0xff;
    }
    
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        // A zero-length request returns 0 at once; otherwise the loop repeats until at least one
        // byte is read or the end of data is reached.
        while (n == 0 && len != 0) {
            boolean localEof;
            long localWritePosition;
            synchronized (updateLock) {
                while (true) {
                    // check for error
                    if (error != null) {
                        // An error from fail is thrown even if unread data remains.
                        throw error;
                    }
                    // get the boundaries
                    localWritePosition = writePosition;
                    localEof = eof;
                    // check if there is data available
                    // condition: readPosition < writePosition || eof
                    if (readPosition < localWritePosition || localEof) {
                        break;
                    }
                    // not finished, wait for an update
                    try {
                        if (failIfWouldBlockForUpdate) {
                            throw new WouldBlockException();
                        }
                        // Releases updateLock while waiting; update, postMove and fail wake it
                        // with notifyAll.
                        updateLock.wait();
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // The interrupt flag is restored before the interruption is reported as an
                        // I/O error.
                        throw new InterruptedIOException();
                    }
                }
            }
            // read the data
            if (readPosition < localWritePosition) {
                // there is data available
                int cnt = (int)Math.min(len, localWritePosition - readPosition);
                // With len 8192, writePosition 3000 and readPosition 1000, cnt is 2000, so the
                // read stops at what has been written.
                n = in.read(b, off, cnt);
                // A negative result from the file counts as no progress, so the loop waits again
                // instead of ending the stream.
                if (n < 0) {
                    n = 0;
                }
                readPosition += n;
            }
            else {
                // verified eof earlier, just set ending condition if we're here
                if (localEof) {
                    // End of data is reported only once readPosition has caught up with the final
                    // writePosition.
                    n = -1;
                }
            }
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (saver != null) {
            // Unregistering first stops the replicator from pushing further updates to this
            // stream.
            saver.unregisterStream(this);
        }
        in.close();
    }

    @Override
    public synchronized void seek(long position) throws IOException {
        in.seek(position);
        // readPosition follows the seek so the availability check compares against the new offset.
        readPosition = position;
    }

    @Override
    public synchronized long position() throws IOException {
        return in.position();
    }

    @Override
    public long length() throws IOException {
        // Returns the expected length given by the replicator, which may be -1.
        return length;
    }
    
    void update(long total) {
        synchronized (updateLock) {
            // Totals must not decrease; a smaller one is raised as an AssertionError.
            if (total < writePosition) {
                throw new AssertionError(String.format(
                    "update total went backwards: total=%d, writePosition=%d",
                    total, writePosition));
            }
            writePosition = total;
            updateLock.notifyAll();
        }
    }
    
    void preMove() throws IOException {
        in.preMove();
    }

    void postMove(long total, File newFile) {
        // The file handle is switched before eof is set, so a woken reader continues on the
        // committed file.
        in.postMove(newFile);
        synchronized (updateLock) {
            eof = true;
            // update re-enters updateLock, sets the final total and wakes all readers.
            update(total);
        }
    }
    
    void fail(IOException error) {
        synchronized (updateLock) {
            // Only the first error is kept; later calls just wake the readers again.
            if (this.error == null) {
                this.error = error;
            }
            updateLock.notifyAll();
        }
    }
    
    void setFailIfWouldBlockForUpdate(boolean failIfWouldBlockForUpdate) {
        synchronized (updateLock) {
            this.failIfWouldBlockForUpdate = failIfWouldBlockForUpdate;
        }
    }
}
