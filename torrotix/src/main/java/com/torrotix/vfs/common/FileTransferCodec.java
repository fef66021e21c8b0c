/*
 * Frames a binary stream for transfer and reads such frames back. A frame is a decimal status
 * code, a colon, the decimal body length, CRLF, exactly that many body bytes, then a closing CRLF;
 * for example a 5-byte file becomes "200:5\r\n", the bytes, and "\r\n". encode writes a 200 frame,
 * or a 404 frame whose body is "Not found" when there is no input. decode parses the header byte
 * by byte, reads exactly the stated body through a limited stream, and checks the closing CRLF so
 * the next frame starts aligned.
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * A class provides utilities for encoding and decoding streams of binary data.
 */
public class FileTransferCodec {
    /**
     * These codes are also switch labels in decode, so they must stay compile-time constants.
     */
    private static final int ok = 200;
    private static final int notFound = 404;

    private static byte[] okBytes;
    private static byte[] notFoundBytes;
    /**
     * Written through OutputStream.write(int), which emits only the low byte, a single ':'.
     */
    private static int colon = ':';
    private static byte[] notFoundMessage;
    private static byte[] eol;

    static {
        // Header pieces are encoded once; UTF-8 is required on every Java platform, so the catch
        // is not expected to run.
        try {
            okBytes = String.valueOf(ok).getBytes("UTF-8");
            notFoundBytes = String.valueOf(notFound).getBytes("UTF-8");
            notFoundMessage = "Not found".getBytes("UTF-8");
            eol = "\r\n".getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("UTF-8 encoding not available.");
        }
    }

    /**
     * Encode a data stream.
     */
    public void encode(OutputStream out, InputStream in, long length)
            throws IOException {

        // A null input means the data is absent and yields a 404 frame rather than an exception.
        if (in != null) {
            out.write(okBytes);
            out.write(colon);
            out.write(lengthToBytes(length));
            out.write(eol);
            // The header already states length; if the input supplies fewer bytes, writeData
            // throws after part of the body is written.
            writeData(out, in, length);
            out.write(eol);
        }
        else {
            out.write(notFoundBytes);
            out.write(colon);
            out.write(lengthToBytes(notFoundMessage.length));
            out.write(eol);
            out.write(notFoundMessage);
            out.write(eol);
        }
    }

    private byte[] lengthToBytes(long length)
            throws UnsupportedEncodingException {

        return String.valueOf(length).getBytes("UTF-8");
    }

    /**
     * Decode a data stream.
     */
    public void decode(OutputStream out, InputStream in, MessageDigest md)
            throws IOException {

        int code = readCode(in);
        long length = readLength(in);
        // Caps body reads at length so copying stops at the frame boundary instead of consuming
        // the closing CRLF or following frames.
        InputStream lin = IO.limited(in, length);

        switch (code) {
            case ok:
                if (md != null) {
                    IO.copyAndDigest(lin, out, md);
                }
                else {
                    IO.copy(lin, out);
                }
                // The CRLF after the body must be consumed, or a later decode on the same stream
                // would read it as part of the next code.
                readCr(in);
                readLf(in);
                break;

            case notFound:
                // A 404 body is a UTF-8 message, read before throwing so the stream stays aligned.
                String message = IO.readText(lin, IO.utf8());
                readCr(in);
                readLf(in);
                throw new FileNotFoundException("Blob not found: " + message);

            default:
                // Unknown codes still have their body skipped and the trailer checked before
                // failing, for the same alignment reason.
                IO.discard(lin);
                readCr(in);
                readLf(in);
                throw new IOException("Unexpected error code from server: " + code);
        }
    }

    private void writeData(OutputStream out, InputStream in, long maxLength)
            throws IOException {

        int count;
        // Copies at most maxLength bytes in 64 KiB chunks; for maxLength 100000 it reads up to
        // 65536, then up to 34464, then stops. Input beyond maxLength stays unread.
        byte[] buffer = new byte[1024 * 64];
        long remaining = maxLength;

        while (true) {
            count = readUptoLength(in, buffer, remaining);
            if (count == -1) {
                break;
            }
            remaining -= count;
            out.write(buffer, 0, count);
        }
        // A positive remainder means the input ended early.
        if (remaining > 0) {
            throw new IOException("File ended prematurely: expected " + remaining + " more bytes");
        }
    }

    /**
     * Returns -1 both when the limit is used up and at end of stream, so writeData has a single
     * stop condition.
     */
    private int readUptoLength(InputStream in, byte[] buffer, long limit)
            throws IOException {

        int count = -1;

        if (limit > 0) {
            int size = (int) Math.min(buffer.length, limit);
            count = in.read(buffer, 0, size);
        }
        return count;
    }

    private int readCode(InputStream in)
            throws IOException {

        int max = 64;
        int count = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;

        // The code ends at the first colon; a 65th byte before it is rejected so the buffer cannot
        // grow without bound, and empty or non-numeric text fails in parseInt.
        while ((b = readByte(in)) != colon) {
            bos.write(b);

            if (++count > max) {
                throw new IOException("Invalid stream: code field too long");
            }
        }
        return parseInt(bos.toByteArray());
    }

    private int parseInt(byte[] bytes)
            throws IOException {

        String s = new String(bytes, "UTF-8");
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException nfe) {
            // Wrapped so every malformed header surfaces as an IOException.
            throw new IOException("Invalid int string");
        }
    }

    private long readLength(InputStream in)
            throws IOException {

        int max = 64;
        int count = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;

        // The length ends at CR, which must be followed by LF.
        while ((b = readByte(in)) != '\r') {
            bos.write(b);

            if (++count > max) {
                throw new IOException("Invalid stream: length field too long");
            }
        }
        readLf(in);

        return parseLong(bos.toByteArray());
    }

    private long parseLong(byte[] bytes)
            throws IOException {

        String s = new String(bytes, "UTF-8");
        try {
            return Long.parseLong(s);
        }
        catch (NumberFormatException nfe) {
            throw new IOException("Invalid long string");
        }
    }

    private void readLf(InputStream in)
            throws IOException {

        int b = readByte(in);
        if (b != '\n') {
            throw new IOException("Missing line-feed");
        }
    }

    private void readCr(InputStream in)
            throws IOException {

        int b = readByte(in);
        if (b != '\r') {
            throw new IOException("Missing carriage-return");
        }
    }

    private int readByte(InputStream in)
            throws IOException {

        // End of stream becomes EOFException, so header and trailer reads never see -1 and a
        // truncated frame is an error.
        int b = in.read();

        if (b == -1) {
            throw new EOFException("Premature end of data");
        }
        return b;
    }
}
