/*
 * Tests StreamPumper's synchronous copies, both whole and limited to a byte count, and
 * AsynchronousStreamPumper, which copies on its own thread into a StreamBuffer that the test reads
 * from. The random data is seeded with its size, so every run uses the same bytes.
 */
package com.torrotix.commons.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class StreamPumperTest {

    private static byte[] data(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void pumpCopiesAllOrACount() throws Exception {
        byte[] data = data(10000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamPumper.pump(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());

        out.reset();
        StreamPumper.pumpWithBufferSize(new ByteArrayInputStream(data), out, 100);
        assertArrayEquals(data, out.toByteArray());

        out.reset();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // Copying 5000 of the 10000 bytes must stop exactly there, leaving the other 5000 bytes
        // unread in the input.
        StreamPumper.pump(in, out, 5000);
        assertArrayEquals(Arrays.copyOf(data, 5000), out.toByteArray());
        assertEquals(5000, in.available());

        out.reset();
        // A count above the input length copies all 10000 bytes without an error.
        StreamPumper.pump(new ByteArrayInputStream(data), out, 20000);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void asynchronousPumperCopiesAndClosesTheOutput() throws Exception {
        byte[] data = data(1000);
        StreamBuffer buffer = new StreamBuffer();
        BufferInputStream result = new BufferInputStream(buffer);
        // With the last argument true, the test expects the pumper to close its output when it
        // finishes; the read below reaches the end of the stream only after that close.
        AsynchronousStreamPumper pumper = new AsynchronousStreamPumper(new ByteArrayInputStream(data), new BufferOutputStream(buffer), true);
        pumper.start();
        // the copy ends only because the pumper closes its output
        assertArrayEquals(data, IOUtils.toByteArray(result));
        pumper.join(5000);
    }

    @Test(timeout = 5000)
    public void asynchronousPumperClosesTheOutputWhenTheInputFails() throws Exception {
        StreamBuffer buffer = new StreamBuffer();
        BufferInputStream result = new BufferInputStream(buffer);
        // Every read of this input throws, so the pumper fails on its first read.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        new AsynchronousStreamPumper(failing, new BufferOutputStream(buffer), true).start();
        // The reader gets end of stream instead of blocking, which shows the output was closed
        // despite the failure; the timeout catches a hang.
        assertEquals(-1, result.read());
    }
}
