package com.torrotix.commons.web.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Writes a {@link ProxyResponse} to a cache file and reads it back. The file holds, in
 * {@link DataOutputStream} form: the status code (int), the status reason (UTF, "" for none), the
 * number of headers (int) and each header's name and value (UTF), then the body bytes to the end.
 */
class ProxyResponseFactory {

    /**
     * The returned response's entity is the open file positioned at the body; closing the
     * response closes it.
     */
    public ProxyResponse fromFile(File file) throws IOException {
        // On success the open stream becomes the response's entity and is not closed here; it is
        // closed here only when reading the header part fails.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            ProxyResponse result = new ProxyResponse();
            result.setStatusCode(in.readInt());
            result.setStatusReason(in.readUTF());
            int count = in.readInt();
            List<ProxyResponseHeader> headers = new ArrayList<ProxyResponseHeader>(count);
            for (int i = 0; i < count; i++) {
                // Java evaluates arguments left to right, so the first readUTF is the name and the
                // second the value, matching the order toFile writes them.
                headers.add(new ProxyResponseHeader(in.readUTF(), in.readUTF()));
            }
            result.setHeaders(headers);
            // The stream is left positioned just past the headers, so the body is read from disk
            // as the caller consumes it.
            result.setEntity(in);
            return result;
        }
        catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Reads the response's entity to its end; a null entity writes an empty body.
     */
    public void toFile(ProxyResponse response, File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(response.getStatusCode());
            // writeUTF rejects null, so a missing reason is stored as "" and reads back as ""
            // rather than null. Any string written here must encode to at most 65,535 bytes or
            // writeUTF throws.
            out.writeUTF(response.getStatusReason() == null ? "" : response.getStatusReason());
            List<ProxyResponseHeader> headers = response.getHeaders();
            // The count is written first so fromFile knows how many name/value pairs follow before
            // the body.
            out.writeInt(headers.size());
            for (ProxyResponseHeader header : headers) {
                out.writeUTF(header.getName());
                out.writeUTF(header.getValue());
            }
            InputStream entity = response.getEntity();
            if (entity != null) {
                IOUtils.copy(entity, out);
            }
        }
        finally {
            // Closing flushes the buffered header and body bytes to the file. The entity stream
            // itself is left open.
            out.close();
        }
    }
}
