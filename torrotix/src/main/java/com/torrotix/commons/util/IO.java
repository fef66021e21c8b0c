/*
 * Static helpers over JDK streams and Apache Commons IO for reading text, copying bytes and
 * characters, hashing data as it passes, bounding or discarding input, transcoding output and
 * closing quietly. The digest helpers wrap the source in a DigestInputStream, so the caller's
 * MessageDigest takes in each byte as it is read and holds the hash once the call returns. Streams
 * passed in stay open unless a method's comment says otherwise, and methods that read or write a
 * whole File close the streams they open for it.
 */
package com.torrotix.commons.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.io.output.WriterOutputStream;
import org.apache.log4j.Logger;

/**
 * Static stream, reader and digest helpers. No method closes a stream it was handed, unless it
 * says so.
 */
public final class IO {

    private static final Logger log = Logger.getLogger(IO.class);

    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }

    public static String readTextFile(File file) throws IOException {
        // Decodes as UTF-8 whatever the platform's default charset is.
        return FileUtils.readFileToString(file, utf8());
    }

    /**
     * Reads the stream to its end.
     */
    public static String readText(InputStream in, Charset cs) throws IOException {
        return IOUtils.toString(in, cs);
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        // copyLarge counts in a long, so copies past 2 GB report their full size; neither stream
        // is closed.
        return IOUtils.copyLarge(in, out);
    }

    public static void copy(File from, File to) throws IOException {
        FileUtils.copyFile(from, to);
    }

    public static long copy(File from, OutputStream out) throws IOException {
        return FileUtils.copyFile(from, out);
    }

    /**
     * Writes all of the reader to the file in the given charset, and closes the reader.
     */
    public static void copy(Reader in, File to, Charset cs) throws IOException {
        // Resources close in reverse order, so the writer is closed, flushing its encoder's
        // buffered output to the file, before the reader; FileUtils.openOutputStream creates
        // missing parent directories and overwrites any existing file.
        try (Reader r = in; Writer w = new OutputStreamWriter(FileUtils.openOutputStream(to), cs)) {
            IOUtils.copyLarge(r, w);
        }
    }

    public static Reader reader(File file, Charset cs) throws IOException {
        return new InputStreamReader(new FileInputStream(file), cs);
    }

    public static Reader reader(InputStream in, Charset cs) {
        return new InputStreamReader(in, cs);
    }

    public static Reader reader(String s) {
        return new StringReader(s);
    }

    public static OutputStreamWriter writer(OutputStream out, Charset cs) {
        return new OutputStreamWriter(out, cs);
    }

    public static BufferedReader buffer(Reader reader) {
        return new BufferedReader(reader);
    }

    public static long copyAndDigest(InputStream in, OutputStream out, MessageDigest digest)
            throws IOException {
        // Every byte pulled through the DigestInputStream updates digest before it reaches out;
        // the result is the number of bytes copied.
        return copy(new DigestInputStream(in, digest), out);
    }

    /**
     * Copies exactly length bytes; a stream that ends before that is an error.
     */
    public static void copyAndDigest(InputStream in, OutputStream out, long length, MessageDigest digest)
            throws IOException {
        // Offset 0 and length cap the copy, and copyLarge returns less only when the stream runs
        // out; e.g. length 100 on a 60-byte stream writes and digests 60 bytes, then throws.
        long copied = IOUtils.copyLarge(new DigestInputStream(in, digest), out, 0, length);
        if (copied < length) {
            throw new EOFException("Stream ended after " + copied + " of " + length + " bytes");
        }
    }

    public static long copyAndDigest(File file, OutputStream out, MessageDigest digest) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return copyAndDigest(in, out, digest);
        }
    }

    /**
     * A view of at most length bytes of the stream; closing it leaves the stream open.
     */
    public static InputStream limited(InputStream in, long length) throws IOException {
        // With propagate-close off, closing the view leaves in open, and reads past length give
        // end of stream, so in can be read on after the view is used up.
        return BoundedInputStream.builder().setInputStream(in).setMaxCount(length)
                .setPropagateClose(false).get();
    }

    public static long discard(InputStream in) throws IOException {
        return IOUtils.consume(in);
    }

    public static void mkdirs(File dir) throws IOException {
        FileUtils.forceMkdir(dir);
    }

    public static MessageDigest md5Digester() {
        return digester("MD5");
    }

    public static MessageDigest sha256Digester() {
        return digester("SHA-256");
    }

    public static void digest(File file, MessageDigest digest) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            discard(new DigestInputStream(in, digest));
        }
    }

    /**
     * An output stream that decodes the bytes written to it and writes them to out, encoded
     * again. Closing it closes out.
     */
    public static OutputStream transcode(CharsetDecoder dec, CharsetEncoder enc, OutputStream out)
            throws IOException {
        // With write-immediately off, decoded characters wait in the WriterOutputStream's buffer
        // and reach out only when it fills, or on flush or close.
        return WriterOutputStream.builder().setWriter(new OutputStreamWriter(out, enc))
                .setCharsetDecoder(dec).setWriteImmediately(false).get();
    }

    public static void close(Closeable c) throws IOException {
        // A null argument is ignored rather than failing.
        if (c != null) {
            c.close();
        }
    }

    public static void closeNoThrow(Closeable c) {
        try {
            close(c);
        }
        catch (IOException e) {
            log.debug("Ignoring failure to close " + c, e);
        }
    }

    private static MessageDigest digester(String algorithm) {
        try {
            // getInstance gives a new digest object on each call, so callers never share digest
            // state; the checked exception becomes an AssertionError, so the public factories
            // declare no exception.
            return MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e) {
            // every Java platform must support MD5 and SHA-256
            throw new AssertionError(e);
        }
    }

    private IO() {
    }
}
