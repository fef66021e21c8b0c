package com.ibm.uclab.csrepl.streams;

import com.torrotix.commons.util.IO;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * An HTTP response body that aborts its request when closed before the end of the stream, instead
 * of reading the rest of the body to free the connection.
 */
public class AbortingInputStream extends FilterInputStream {

    private final HttpUriRequest req;
    /**
     * Set only when the underlying stream reports end. A read that throws leaves it false, so
     * close() aborts.
     */
    private boolean eof;

    public AbortingInputStream(HttpUriRequest req, InputStream in) {
        super(in);
        this.req = req;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            eof = true;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n == -1) {
            eof = true;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (eof) {
            // The body has been read to the end, so a plain close lets HttpClient reuse the
            // connection.
            in.close();
        }
        else {
            // The aborted connection is dropped, so closing the body can only fail and is quiet.
            req.abort();
            IO.closeNoThrow(in);
        }
    }
}
