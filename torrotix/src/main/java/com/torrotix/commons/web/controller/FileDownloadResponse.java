package com.torrotix.commons.web.controller;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.web.util.ContentDispositionBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class FileDownloadResponse 
implements DynamicResponse {
    
    private final static MimetypesFileTypeMap mimeTypeMap = new MimetypesFileTypeMap();
    
    private final String contentType;
    private final File contentFile;
    private final String contentAlias;
    private final InputStream inputStream;
    private final long size;
    
    /**
     * Constructor when content exists as a file.
     * Uses the content file's filename as the alias.
     * Attempts to determine content-type from file name.
     * @param contentFile Must be exist and specify a file
     */
    public FileDownloadResponse(File contentFile) {
        this(null, contentFile, null);
    }
    
    /**
     * Constructor when content exists as a file.
     * Attempts to determine content-type from file name.
     * @param contentFile
     * @param alias Optional. If not provided, uses content file's filename as the alias.
     */
    public FileDownloadResponse(File contentFile, String alias) {
        this(null, contentFile, alias);
    }
    
    /**
     * Constructor when content exists as a file.
     * @param contentType Optional. If not provided, will attempt to determine the content-type from file name.
     * @param contentFile
     * @param contentAlias Optional. If not provided, defaults to the content file's filename.
     */
    public FileDownloadResponse(String contentType, File contentFile, String contentAlias) {
        super();
        Validate.notNull(contentFile, "Content File can not be null");
        this.contentFile = contentFile;
        this.inputStream = null;
        
        this.contentAlias = 
            StringUtils.defaultString(contentAlias, contentFile.getName());
        this.contentType = 
            StringUtils.defaultString(contentType, mimeTypeMap.getContentType(contentFile));
        
        // The length is taken at construction, so a file that changes size before respond sends a
        // stale Content-Length; a missing file gives 0.
        this.size = this.contentFile.length();
    }
    
    /**
     * Constructor when content exists as a stream.
     * Attempts to determine the content-type from the alias.
     * @param inputStream The stream that will be closed after the download is finished.
     * @param size The stream's length, if known, otherwise use a value less than 0.
     * @param alias The name to be associated with the requester as the name.
     */
    public FileDownloadResponse(InputStream inputStream, long size, String alias) {
        this(null, inputStream, size, alias);
    }
    
    /**
     * Constructor when content exists as a stream.
     * @param contentType Optional. If not provided, will attempt to determine the content-type from the alias.
     * @param inputStream The stream that will be closed after the download is finished.
     * @param size The stream's length, if known, otherwise use a value less than 0.
     * @param contentAlias The name to be associated with the requester as the name.
     */
    public FileDownloadResponse(String contentType, InputStream inputStream, long size, String contentAlias) {
        super();
        Validate.notNull(inputStream, "Content stream can not be null");
        Validate.notNull(contentAlias, "An alias for input stream download is required");
        this.contentFile = null;
        this.inputStream = inputStream;
        this.contentAlias = contentAlias;
        this.contentType = 
            StringUtils.defaultString(contentType, mimeTypeMap.getContentType(contentAlias));
        this.size = size;
    }
    
    /**
     * @see com.torrotix.commons.web.controller.DynamicResponse#respond(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void respond(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        response.setContentType(this.contentType);
        
        // Content-Length is set only when the size fits an int; a negative size also passes this
        // test and is passed on unchanged.
        if (this.size <= Integer.MAX_VALUE) {
            response.setContentLength((int)this.size);
        }
        
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "max-age=0");

        response.setHeader("Content-disposition", getContentDisposition(request));
        
        // A File-backed response opens a fresh stream on every call, while a stream-backed
        // response can be sent only once because the stream is closed afterwards.
        InputStream in = getContentStream();
        try {
            OutputStream os = response.getOutputStream();
            IO.copy(in, os);
            os.flush();
        }
        catch (IOException e) {
            throw new ServletException(e);
        }
        finally {
            // The stream is closed even when copying fails, including a stream supplied by the
            // caller.
            IO.close(in);
        }
    }
    
    /**
     * Produces a Content-Disposition header to be used in the response.
     * The header carries both a plain quoted filename and a UTF-8 encoded
     * filename* parameter.
     */
    protected String getContentDisposition(HttpServletRequest request) {
        
        return new ContentDispositionBuilder(this.contentAlias).build();
    }
    
    /**
     * @return Don't forget to close this stream!
     * @throws FileNotFoundException - if the file is not found
     */
    protected InputStream getContentStream() 
    throws FileNotFoundException {
        return (this.contentFile != null) ? new FileInputStream(this.contentFile) : this.inputStream;
    }

}
