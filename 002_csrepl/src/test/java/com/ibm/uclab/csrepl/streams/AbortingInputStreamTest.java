package com.ibm.uclab.csrepl.streams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

public class AbortingInputStreamTest {

    @Test
    public void closingBeforeTheEndAbortsTheRequest() throws IOException {
        HttpGet early = new HttpGet("http://127.0.0.1/");
        InputStream in = new AbortingInputStream(early, new ByteArrayInputStream(new byte[] {1, 2}));
        assertEquals(1, in.read());
        in.close();
        assertTrue(early.isAborted());

        HttpGet done = new HttpGet("http://127.0.0.1/");
        in = new AbortingInputStream(done, new ByteArrayInputStream(new byte[] {1, 2}));
        assertEquals(2, in.read(new byte[8]));
        assertEquals(-1, in.read(new byte[8]));
        in.close();
        assertFalse(done.isAborted());
    }
}
