/*
 * Wraps a source file and hands out its contents while leaving that file in place. Both writeTo
 * forms delegate to IO.copy, and getInputStream opens the file. The package-private getFile lets
 * BlobInputSourceFileMove reach the same file.
 */
package com.ibm.uclab.csrepl.blobstore;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file data source that is NOT to be moved.
 */
public class BlobInputSourceFileCopy implements BlobInputSource {
    
    private final File file;
    
    public BlobInputSourceFileCopy(File file) {
        // The null check fails at construction rather than at the first write.
        if (file == null) {
            throw new NullPointerException("file");
        }
        this.file = file;
    }
    
    public void writeTo(File destination) throws IOException {
        IO.copy(file, destination);
    }
    
    public void writeTo(OutputStream out) throws IOException {
        IO.copy(file, out);
    }
    
    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream, which the caller must close.
        return new FileInputStream(file);
    }
    
    File getFile() {
        return file;
    }
}
