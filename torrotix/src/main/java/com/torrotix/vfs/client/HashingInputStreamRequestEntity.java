/*
 * Builds an HTTP upload body from an input stream. writeTo writes an 8-byte length prefix, copies
 * that many bytes through copyAndDigest, then appends the digest's hash string. Both the stream
 * and the digest are used up by one write, so the entity reports itself as not repeatable.
 */
package com.torrotix.vfs.client;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;

public class HashingInputStreamRequestEntity
        extends AbstractHttpEntity
        implements HttpEntity {
    protected final InputStream input;
    protected final MessageDigest digest;
    protected final long length;

    HashingInputStreamRequestEntity(InputStream input, long length, MessageDigest digest) {
        this.input = input;
        this.digest = digest;
        this.length = length;
        
        setContentType("application/octet-stream");
    }

    public void writeTo(OutputStream output) throws IOException {
        DataOutputStream dataOutput = new DataOutputStream(
            new BufferedOutputStream(output, 65536)
        );
        
        // DataOutputStream writes the length big-endian in 8 bytes, so 1024 goes out as six zero
        // bytes followed by 04 00.
        dataOutput.writeLong(length);
        IO.copyAndDigest(input, dataOutput, length, digest);
        
        String hash = Hash.hashForMessageDigest(digest).toString();
        // writeUTF writes a 2-byte length and then the hash in modified UTF-8.
        dataOutput.writeUTF(hash);
        
        // Without this flush, up to 64 KiB could stay in the buffer; the wrapper is not closed, so
        // the caller's stream stays open.
        dataOutput.flush();
    }
    
    public long getContentLength() {
        // Returns -1 (unknown) because the body is longer than length by the 8-byte prefix and a
        // hash string of variable size.
        return -1;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }
    
    public InputStream getContent() throws IOException, IllegalStateException {
        return input;
    }
}
