/*
 * Sends one file as an HTTP request body in a framed layout: the path as a modified-UTF-8 string,
 * the file length as an 8-byte long, the file bytes, and then a SHA-256 hash string. The hash is
 * computed while the bytes are copied. The body can only be produced through writeTo, because
 * getContent throws.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A streaming file entity implementation.
 */
class FileEntity extends AbstractHttpEntity {
    private String path;
    private File file;

    FileEntity(String path, File file) {
        Check.nonNull(path, "path");
        Check.nonNull(file, "file");
        this.path = path;
        this.file = file;
        setContentType("application/octet-stream");
    }

    @Override
    public long getContentLength() {
        // A length of -1 marks the body length as unknown, since the body is longer than the file
        // by the path, length and hash fields.
        return -1;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        MessageDigest digest;
        try {
            // A new digest is created on each call, so every writeTo hashes only its own copy of
            // the file and the entity can be written more than once.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }

        DataOutputStream dataOut = new DataOutputStream(
                new BufferedOutputStream(out, 64 * 1024));

        // write the path
        dataOut.writeUTF(path);

        // write the file length
        dataOut.writeLong(file.length());

        // write the bytes
        IO.copyAndDigest(file, dataOut, digest);

        // write the hash
        Hash hash = Hash.hashForMessageDigest(digest);
        // The hash comes after the bytes, so a reader can check it only after it has consumed the
        // whole file.
        dataOut.writeUTF(hash.toString());
        // The flush pushes the 64 KB buffer into out, and out is left open for the caller.
        dataOut.flush();
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        throw new UnsupportedOperationException(
                "getContent not implemented on FileEntity");
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
