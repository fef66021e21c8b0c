/*
 * Reads artifacts in turn from a multipart stream where each artifact takes two parts, a JSON
 * metadata part then its data part. The first read() skips the preamble, and later ones step over
 * the next boundary. readMeta buffers the JSON and steps to the data part, and readData returns
 * that part as a stream. The flags carry this position between calls.
 */
package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class ArtifactSetReaderMultipart 
implements ArtifactSetReader {

    private static final Logger log =
        Logger.getLogger(ArtifactSetReaderMultipart.class);
    
    private final MultipartStream stream; 
    
    /**
     * The first read() must skip the preamble rather than read a boundary.
     */
    private boolean started;
    private boolean ended;
    private boolean hasNext;
    
    ArtifactSetReaderMultipart(InputStream in, String boundary) {
        byte[] bnd = toASCII(boundary);
        stream = new MultipartStream(
            in, bnd, 4096);   
    }
    
    @Override 
    public CodestationInputStream read() 
    throws IOException {        
        if (ended) { return null; }
        
        if (!started) {
            started = true;            
            hasNext = stream.skipPreamble();
        }
        else {
            hasNext = stream.readBoundary();
        }
        
        // No further part ends the set, and ended makes later calls return null at once.
        if (!hasNext) {
            ended = true;
            return null;
        }
        
        FileMetadata meta = readMeta();
        // This stream reads from the shared MultipartStream, so the next read() moves it on.
        InputStream data = readData();
        return new CodestationInputStream(
            data, meta);
    }
    
    @Override 
    public void close() 
    throws IOException {
        if (stream != null) { stream.close(); }
    }
    
    private FileMetadata readMeta() 
    throws IOException {        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        stream.readHeaders();
        stream.readBodyData(out, 1024*64);
        // No part after the metadata means this artifact's data part is missing, which is reported
        // below.
        hasNext = stream.readBoundary();       
        
        String json = new String(out.toByteArray(), IO.utf8());
        
        if (log.isDebugEnabled()) {
            log.debug("Metadata JSON: " + json);
        }
        
        if (!hasNext) { 
            throw new IOException("Missing data section"); 
        }
        
        try {
            return FileMetadata.fromJSON(new JSONObject(json));
        }
        catch (JSONException e) {
            throw new IOException("Invalid metadata JSON", e);
        }
    }
    
    private InputStream readData()
    throws IOException {
        stream.readHeaders();
        return stream.getBodyData();
    }
    
    /**
     * Each char becomes one byte, so "ab" gives {97, 98}; any char above 127 is rejected.
     */
    private byte[] toASCII(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 127) {
                throw new IllegalArgumentException(
                    "Non-ASCII character: " + c);
            }
            bytes[i] = (byte) c;
        }
        return bytes;
    }
}
