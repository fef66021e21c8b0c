/*
 * Hands files one at a time from a producer thread calling add to a consumer thread calling read,
 * using this reader's monitor as the only lock. The producer's add waits for the single slot to be
 * empty, then places the data there wrapped in a CloseNotifier. It then blocks until the consumer
 * closes that stream. read waits for a filled slot, marks it active and returns it wrapped in a
 * CodestationInputStream. Closing that stream empties the slot and wakes the producer. close ends
 * the exchange: blocked calls wake up, later reads return null, and later adds close their data
 * without queuing it.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.FileMetadata;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class ArtifactSetReaderImpl implements ArtifactSetReader {
    /**
     * The one file waiting for or being read by the consumer; null means the slot is free for the
     * next add.
     */
    private CloseNotifier current;
    /**
     * Once set it is never cleared, so every blocked or later call on either side sees the end.
     */
    private boolean closed;
    
    
    ArtifactSetReaderImpl(ArtifactSetBuilderClientData dummy) {
    }
    
    
    @Override
    public synchronized CodestationInputStream read() throws IOException {
        try {
            // A second read while the stream from the previous read is still open is a caller
            // error, so it fails instead of blocking.
            if (current != null && current.active) {
                throw new IllegalStateException("Previous stream not closed");
            }
            
            if (closed) {
                return null;
            }
            
            // Loops rather than waiting once, so a wakeup that leaves the slot empty, such as a
            // spurious one or the end of a previous file, just waits again.
            while (current == null && !closed) {
                wait();
            }
            
            if (closed) {
                return null;
            }
            
            // Marks the file as handed out, so a repeated read before it is closed trips the check
            // above.
            current.active = true;
            
            return new CodestationInputStream(current, current.meta);
        }
        catch (InterruptedException ignore) {
            // An interrupted read ends the whole set, and every later read returns null.
            closed = true;
            return null;
        }
    }
    
    
    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            // Wakes both a consumer waiting for a file and a producer waiting for its file to be
            // consumed, so each can see closed and return.
            notifyAll();
        }
    }
    
    
    /**
     * Blocks the producer until the consumer has fully closed this file or the reader is closed,
     * so at most one file is ever pending.
     */
    synchronized void add(InputStream data, FileMetadata meta) throws IOException {
        if (meta == null) {
            throw new NullPointerException();
        }
        
        if (data == null) {
            // A file with metadata but no data is still delivered, as a zero-length stream.
            data = new ByteArrayInputStream(new byte[0]);
        }
        
        try {
            if (closed) {
                data.close();
                return;
            }
            
            // Waits until the previous file's stream has been closed by the consumer.
            while (current != null && !closed) {
                wait();
            }
            
            if (closed) {
                data.close();
                return;
            }
            
            current = new CloseNotifier(data, meta);
            // Wakes a consumer blocked in read.
            notifyAll();
            
            // CloseNotifier.close clears current and notifies, which ends this wait.
            while (current != null && !closed) {
                wait();
            }
            
            if (closed) {
                // The reader was closed before the consumer finished this file, so the pending
                // stream is closed here to release its data.
                if (current != null) {
                    current.close();
                }
            }
        }
        catch (InterruptedException ignore) {
            // On interrupt the reader is shut down first, then the pending stream is closed; data
            // is closed in finally even if either step fails.
            try {
                close();
                
                if (current != null) {
                    current.close();
                }
            }
            finally {
                data.close();
            }
        }
    }
    
    
    
    
    /**
     * Wraps a file's data so that closing it frees the shared slot and lets the producer in add
     * continue.
     */
    private class CloseNotifier extends FilterInputStream {
        final FileMetadata meta;
        boolean active;
        
        
        CloseNotifier(InputStream data, FileMetadata meta) {
            super(data);
            
            if (data == null) {
                throw new NullPointerException();
            }
            
            if (meta == null) {
                throw new NullPointerException();
            }
            
            this.meta = meta;
        }


        @Override
        public void close() throws IOException {
            try {
                super.close();
            }
            finally {
                // Takes the outer reader's monitor because current and the wait/notify calls
                // belong to it.
                synchronized(ArtifactSetReaderImpl.this) {
                    // Only the stream that still owns the slot clears it, so a repeated close
                    // cannot free a newer file.
                    if (current == this) {
                        current = null;
                        active = false;
                        ArtifactSetReaderImpl.this.notifyAll();
                    }
                }
            }
        }
    }
}
