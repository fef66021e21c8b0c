package com.torrotix.commons.io;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class StreamBuffer {
    private static final Logger log = Logger.getLogger(StreamBuffer.class);

    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    public static final int END_OF_FILE = -1;
    /**
     * The default initial capacity is also the growth step and the minimum size after a partial
     * read.
     */
    public static final int SIZE = 256;

    //**********************************************************************************************
    // INSTANCE VARIABLES
    //**********************************************************************************************
    // The initial size of the buffer
    private int initialSize = SIZE;
    private byte[] buf = null;
    private int size = 0;
    // List of contributors
    private List feederList = new ArrayList();

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    public StreamBuffer() {
        this(SIZE);
    }

    public StreamBuffer(int initialSize) {
        this.initialSize = initialSize;
        this.buf = new byte[this.initialSize];
    }

    //**********************************************************************************************
    // INSTANCE METHODS
    //**********************************************************************************************
    public synchronized void write(byte[] data, int offset, int len) {
        if (data == null) {
            throw new NullPointerException();
        }
        else if ((offset < 0) || (offset > data.length) || (len < 0) || ((offset + len) > data.length))
        {
            throw new IndexOutOfBoundsException();
        }

        // Allocate more space if need be
        if ((this.buf.length - this.size) < len) {
            byte[] temp = new byte[this.buf.length + len + this.initialSize];
            System.arraycopy(this.buf, 0, temp, 0, this.size);
            this.buf = temp;
        }

        // Write the data
        System.arraycopy(data, offset, this.buf, this.size, len);
        this.size += len;

        // Notify any waiting consumers
        notify();
    }

    public synchronized void write(int b) {
        if (this.buf.length == this.size) {
            byte[] temp = new byte[this.size + this.initialSize];
            System.arraycopy(this.buf, 0, temp, 0, this.size);
            this.buf = temp;
        }
        this.buf[this.size++] = (byte) b;

        // Notify any waiting consumers
        notify();
    }

    /**
     * Read byte array from buffer
     * @param data
     * @param offset
     * @param len
     * @return number of bytes actually read
     */
    public synchronized int read(byte[] data, int offset, int len) {
        if (data == null) {
            throw new NullPointerException();
        }
        if ((offset < 0) || (offset > data.length) || (len < 0) || ((offset + len) > data.length))
        {
            throw new IndexOutOfBoundsException();
        }

        int result = 0;

        // Blocking call
        while ((this.size == 0) && (!isClosed())) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                log.error(e, e);
            }
        }

        // A partial read copies the remainder into a fresh array, at least initialSize bytes long.
        // For example, taking 100 of 300 bytes from a 512-byte array leaves 200 bytes in a new
        // 412-byte array.
        if (len < this.size) {
            result = len;

            // Read data into buffer
            System.arraycopy(buf, 0, data, offset, result);

            // Move the remaining bytes into a new buffer
            int newSize = this.buf.length - result;
            if (newSize < this.initialSize) {
                newSize = this.initialSize;
            }
            byte[] temp = new byte[newSize];
            System.arraycopy(this.buf, len, temp, 0, (this.size - len));
            this.buf = temp;

            // Adjust the size
            this.size -= len;
        }
        else if (this.size > 0) {
            result = this.size;

            // Read data into buffer
            System.arraycopy(this.buf, 0, data, offset, result);

            // Reset the buffer and size
            this.buf = new byte[this.initialSize];
            this.size = 0;
        }
        else if (isClosed()) {
            result = END_OF_FILE;
        }

        // Returns 0 only when len is 0 and data is available; it returns -1 only once the buffer
        // is empty and closed.
        return result;
    }

    /**
     * Read single byte from buffer
     * @return int value read
     */
    public synchronized int read() {
        int result = 0;

        // Blocking call
        while ((this.size == 0) && (!isClosed())) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                log.error(e, e);
            }
        }

        if (this.size > 0) {
            // Read data
            result = this.buf[0] & 0xFF;

            // Reduce size by one
            this.size--;

            // Remove used buffer
            System.arraycopy(buf, 1, buf, 0, this.size);

        }
        else if (isClosed()) {
            result = END_OF_FILE;
        }

        return result;
    }

    /**
     * Get the number of bytes that can be read w/o blocking
     * @return
     */
    public synchronized int available() {
        return this.size;
    }

    /**
     * Tells whether this object is closed
     * @return true if this object is closed
     */
    public synchronized boolean isClosed() {
        // The buffer counts as closed exactly when it has no feeders, which is also true before
        // any feeder is added.
        return feederList.isEmpty();
    }

    /**
     * Add this object to the list of contributors
     * @param feeder
     */
    protected synchronized void addFeeder(BufferOutputStream feeder) {
        this.feederList.add(feeder);
    }

    /**
     * Remove this object from the list of contributors
     * @param feeder
     */
    protected synchronized void removeFeeder(BufferOutputStream feeder) {
        this.feederList.remove(feeder);

        // Notify all consumers that the buffer is closed
        notifyAll();
    }
}
