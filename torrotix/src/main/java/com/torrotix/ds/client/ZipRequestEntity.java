/*
 * Streams a zip archive as an HTTP request body. writeTo visits each file returned by the
 * FileLister and adds one entry per file. Each entry is named by the file's path relative to the
 * lister's base directory and carries the file's modification time and size. The archive is built
 * while the request is written, so its length is unknown and getContent is not supported.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class ZipRequestEntity extends AbstractHttpEntity {

    private FileLister lister;

    public ZipRequestEntity(FileLister lister) {
        this.lister = lister;
        setContentType("application/zip");
    }

    @Override
    public long getContentLength() {
        // The compressed size is not known until the archive has been written, so -1 marks the
        // length as unknown.
        return -1;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public void writeTo(OutputStream requestOutput) throws IOException {
        ZipOutputStream zipOutput = new ZipOutputStream(requestOutput);
        writeAllFilesToStream(zipOutput);

        zipOutput.flush();
        // Closing the zip stream writes the central directory and also closes requestOutput.
        zipOutput.close();
    }

    private void writeAllFilesToStream(ZipOutputStream zipOutput)
            throws IOException, FileNotFoundException {
        // The lister is asked for its files again on every call, so a repeated write reflects the
        // current files.
        for (TypedFile typedFile : lister.list()) {
            addZipEntryForFile(zipOutput, typedFile);
        }
    }

    private void addZipEntryForFile(ZipOutputStream zipOutput, TypedFile typedFile)
            throws FileNotFoundException, IOException {
        String filePath = typedFile.path();
        File base = lister.base();
        // The entry name is the relative path, while the file itself is resolved against the
        // lister's base directory.
        File file = new File(base, filePath);
        zipOutput.putNextEntry(getZipEntry(filePath, file));
        writeFileToStream(zipOutput, file);
        zipOutput.closeEntry();
    }

    private void writeFileToStream(ZipOutputStream zipOutput, File file)
            throws FileNotFoundException, IOException {
        FileInputStream fileInput = new FileInputStream(file);
        try {
            byte[] buf = new byte[1024];
            int len;
            // The copy ends when read returns -1 at end of file.
            while ((len = fileInput.read(buf)) > 0) {
                zipOutput.write(buf, 0, len);
            }
        }
        finally {
            // The input stream is closed even if the zip write fails.
            fileInput.close();
        }
    }

    private ZipEntry getZipEntry(String filePath, File file) {
        ZipEntry entry = new ZipEntry(filePath);
        entry.setTime(file.lastModified());
        // The uncompressed size is declared before the bytes are copied. If the file's length
        // changes before the copy finishes, closeEntry throws a ZipException.
        entry.setSize(file.length());
        return entry;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
