/*
 * Checks three stream wrappers. AbortingInputStream must abort its HttpGet only when it is closed
 * before the wrapped stream reached its end. HashInjectingInputStream must end after abort()
 * without appending its digest, and SubRangeInputStream must still reach its start offset when the
 * wrapped stream skips fewer bytes than asked.
 */
package com.ibm.uclab.csrepl.streams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

public class AbortingInputStreamTest {

    @Test
    public void closingBeforeTheEndAbortsTheRequest() throws IOException {
        HttpGet early = new HttpGet("http://127.0.0.1/");
        InputStream in = new AbortingInputStream(early, new ByteArrayInputStream(new byte[] {1, 2}));
        // Only one of the two bytes is read, so the close comes before the end.
        assertEquals(1, in.read());
        in.close();
        assertTrue(early.isAborted());

        HttpGet done = new HttpGet("http://127.0.0.1/");
        in = new AbortingInputStream(done, new ByteArrayInputStream(new byte[] {1, 2}));
        // Reads on until -1, so the wrapper has seen the end and closing must not abort.
        assertEquals(2, in.read(new byte[8]));
        assertEquals(-1, in.read(new byte[8]));
        in.close();
        assertFalse(done.isAborted());
    }

    @Test
    public void abortedHashStreamSendsNoHashByteByByte() throws IOException {
        HashInjectingInputStream in = new HashInjectingInputStream(new ByteArrayInputStream(new byte[] {1}), IO.md5Digester());
        assertEquals(1, in.read());
        // After the single data byte, abort makes the next read return -1 where the first digest
        // byte would follow.
        in.abort();
        assertEquals(-1, in.read());
    }

    @Test
    public void subRangeStartsAtItsOffsetWhenSkipFallsShort() throws IOException {
        // Skips at most one byte a call, as InputStream.skip may.
        InputStream shortSkip = new FilterInputStream(new ByteArrayInputStream(new byte[] {0, 1, 2, 3, 4, 5})) {
            @Override
            public long skip(long n) throws IOException {
                // Never skips more than one byte a call, even when more are asked.
                return super.skip(Math.min(n, 1));
            }
        };
        // Offset 3, length 2: only the bytes 3 and 4, then the end.
        InputStream in = new SubRangeInputStream(shortSkip, 3, 2);
        assertEquals(3, in.read());
        assertEquals(4, in.read());
        assertEquals(-1, in.read());
    }
}
