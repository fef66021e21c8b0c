package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.io.IOUtils;

/**
 * A multipart body read one part at a time. commons-fileupload's MultipartStream does the
 * parsing; this adds a live stream over the current part, a limit on the part read into memory,
 * and reads the body to its end after the closing boundary, so that a stream that checks a
 * trailer at the end (HashCheckingInputStream) gets to check it.
 */
class MultipartStream {

    /**
     * The parser's stream over the current part, which closes by skipping to the next boundary,
     * is not public, so it is reached this way.
     */
    private static final Method newInputStream;

    static {
        try {
            newInputStream = org.apache.commons.fileupload.MultipartStream.class
                .getDeclaredMethod("newInputStream");
            newInputStream.setAccessible(true);
        }
        catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final InputStream in;
    private final org.apache.commons.fileupload.MultipartStream parser;

    /**
     * The parser reads bufSize bytes at a time from in. Null means no progress notifier.
     */
    MultipartStream(InputStream in, byte[] boundary, int bufSize) {
        this.in = in;
        parser = new org.apache.commons.fileupload.MultipartStream(
            in, boundary, bufSize, null);
    }

    /**
     * Skips to the first boundary; false if the body has no part.
     */
    boolean skipPreamble()
    throws IOException {
        // readToEnd runs only when the parser finds no part. The rest of the body is then read and
        // dropped before false is returned.
        return parser.skipPreamble() || readToEnd();
    }

    /**
     * Moves past the boundary that ends the current part; false at the closing boundary.
     */
    boolean readBoundary()
    throws IOException {
        // At the closing boundary, the epilogue is read and dropped, so the body stream reaches
        // its end.
        return parser.readBoundary() || readToEnd();
    }

    String readHeaders()
    throws IOException {
        return parser.readHeaders();
    }

    /**
     * Copies at most limit bytes of the current part to out and skips the rest of it.
     */
    int readBodyData(OutputStream out, int limit)
    throws IOException {
        InputStream body = getBodyData();
        try {
            // Closing in finally skips whatever the limit left unread. The parser then stands at
            // the next boundary, even when copying fails.
            return (int) IOUtils.copyLarge(body, out, 0, limit);
        }
        finally {
            body.close();
        }
    }

    /**
     * The current part's content, read straight from the body; closing it skips to the next
     * boundary.
     */
    InputStream getBodyData() {
        try {
            // Each call opens a new stream over the current part. A failure inside the parser is
            // rethrown unchecked with its own cause.
            return (InputStream) newInputStream.invoke(parser);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    void close()
    throws IOException {
        // This closes the underlying body stream itself, not only the parser.
        in.close();
    }

    private boolean readToEnd()
    throws IOException {
        IO.discard(in);
        return false;
    }
}
