/*
 * Tests StreamBuffer as a pipe between threads, with a BufferOutputStream feeding it and
 * BufferInputStream readers draining it. One test moves 20000 random bytes through a 16-byte
 * buffer, mixing single-byte and array calls on both ends, and then checks that closed streams
 * refuse further use. The other test checks that closing the only feeder wakes readers blocked on
 * an empty buffer.
 */
package com.torrotix.commons.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class StreamBufferTest {

    @Test
    public void pipesBytesFromAWriterThreadToAReader() throws Exception {
        final byte[] data = new byte[20000];
        new Random(7).nextBytes(data);
        // A capacity of 16 is far below the 20000 bytes, so the transfer can only complete if the
        // reader drains the buffer while the writer fills it.
        StreamBuffer buffer = new StreamBuffer(16);
        final BufferOutputStream out = new BufferOutputStream(buffer);
        BufferInputStream in = new BufferInputStream(buffer);
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();

        Thread writer = new Thread() {
            @Override
            public void run() {
                try {
                    out.write(data[0]);
                    // Writes chunks of 777 bytes starting at offset 1; Math.min trims the last
                    // chunk so that exactly 19999 bytes follow the first one.
                    for (int i = 1; i < data.length; i += 777) {
                        out.write(data, i, Math.min(777, data.length - i));
                    }
                    out.close();
                }
                catch (Exception e) {
                    // Failures are kept for the main thread to assert on, since an exception
                    // thrown in this thread would not fail the test.
                    failure.set(e);
                }
            }
        };
        writer.start();

        ByteArrayOutputStream got = new ByteArrayOutputStream();
        got.write(in.read());
        byte[] chunk = new byte[100];
        int n;
        while ((n = in.read(chunk, 0, chunk.length)) != -1) {
            got.write(chunk, 0, n);
        }
        writer.join();
        assertNull(failure.get());
        assertArrayEquals(data, got.toByteArray());
        // After the writer has closed and every byte has been read, a further read returns -1.
        assertEquals(-1, in.read());

        try {
            out.write(1);
            fail("write after close");
        }
        catch (IOException expected) {
        }
        in.close();
        try {
            in.read();
            fail("read after close");
        }
        catch (IOException expected) {
        }
    }

    @Test(timeout = 5000)
    public void closingTheLastFeederEndsEveryBlockedReader() throws Exception {
        StreamBuffer buffer = new StreamBuffer();
        BufferOutputStream out = new BufferOutputStream(buffer);
        Thread[] readers = new Thread[2];
        for (int i = 0; i < readers.length; i++) {
            final BufferInputStream in = new BufferInputStream(buffer);
            readers[i] = new Thread() {
                @Override
                public void run() {
                    try {
                        in.read();
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            readers[i].start();
        }
        for (Thread reader : readers) {
            // Waits until both readers are parked on the empty buffer, so the close below has to
            // wake threads that are already blocked.
            while (reader.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        // Closing the only feeder must end both blocked reads; the 5000 ms timeout fails the test
        // if a reader stays stuck.
        out.close();
        for (Thread reader : readers) {
            reader.join();
        }
    }
}
