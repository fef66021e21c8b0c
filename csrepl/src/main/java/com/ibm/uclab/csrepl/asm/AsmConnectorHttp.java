/*
 * Fetches data from a remote ASM server over HTTP GET: one artifact set's table blob ID under
 * /asm/artifactSet/{id}, and a stream of ID mappings under /asm/mappings. Each request carries the
 * caller's local ID in the X-Codestation-Client-ID header. Each request method maps status codes
 * to a result or an exception, and builds its exceptions through the shared helpers, which read a
 * plain-text error body only for debug logging. Responses are drained in a finally block, except a
 * successful mapping response, whose open stream is handed to the returned reader. start and stop
 * pass through the lifecycle to start or stop the HTTP client.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;
import com.ibm.uclab.csrepl.streams.AbortingInputStream;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Requests to get the remote artifact set table ID from an ASM server.
 */
public class AsmConnectorHttp
implements AsmConnector {
    private static final Logger log =
        Logger.getLogger(AsmConnectorHttp.class);
    
    /**
     * Lifecycle.
     */
    private final Lifecycle lifecycle;
    /**
     * HTTP client.
     */
    private final HttpClientWrapper client;
    /**
     * Remote server base URL.
     */
    private final String peerUrl;
    
    /**
     * Creates a new instance.
     * @param client HTTP client
     * @param peerUrl remote server base URL
     */
    public AsmConnectorHttp(final HttpClientWrapper client, 
            String peerUrl) {
        for (;;) {
            if (peerUrl.endsWith("/")) {
                peerUrl = peerUrl.substring(0, peerUrl.length() - 1);
            } else {
                break;
            }
        }
        // The listener given to the lifecycle forwards its onStart and onStop callbacks to start0
        // and stop0, which start and stop the HTTP client passed to this constructor.
        this.lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            public void onStart() {
                start0();
            }
            
            public void onStop() {
                stop0();
            }
        });
        
        this.client = client;
        this.peerUrl = peerUrl;
    }
    
    public String toString() {
        return getClass().getSimpleName() + "[" + peerUrl + "]";
    }
    
    /**
     * Gets the remote artifact set table ID of the
     * specified local artifact set ID.
     * @param localId local server ID
     * @param artifactSetId the ID of an existing local artifact set
     * @return ID, or {@code null} if not found
     * @throws IOException if an error occurs
     */
    public UUID getBlobId(final UUID localId, final UUID artifactSetId)
    throws IOException {
        // artifactSetId and localId must not be null; both are sent in canonical UUID text form.
        final String reqUrl = peerUrl + "/asm/artifactSet/" + 
            artifactSetId.toString();
        HttpGet req = new HttpGet(reqUrl);
        req.setHeader("X-Codestation-Client-ID", localId.toString());
        
        // From here on the response entity must be released, which the finally block does on every
        // exit path, including thrown exceptions.
        HttpResponse res = client.execute(req);
        try {
            StatusLine status = res.getStatusLine();
            // Only 200 yields an ID. A 404 means the server has no mapping and returns null, and
            // 401 becomes an AuthenticationException. Every other code, including 403, goes to the
            // shared default error handling.
            switch (status.getStatusCode()) {
            case 200: {
                String s = EntityUtils.toString(res.getEntity());
                UUID blobId;
                try {
                    // The whole body must be a UUID string: a body such as "abc", or one with a
                    // trailing newline, fails to parse and is reported as not found (null) rather
                    // than as an error.
                    blobId = UUID.fromString(s);
                } catch (IllegalArgumentException e) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Request succeeded but " +
                                "with an invalid ID: %s: %03d %s: %s",
                            req.getURI(), 
                            status.getStatusCode(), 
                            status.getReasonPhrase(),
                            s));
                    }
                    return null;
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Request succeeded with an ID: " +
                            "%s: %03d %s: %s",
                        req.getURI(), 
                        status.getStatusCode(), 
                        status.getReasonPhrase(),
                        blobId));
                }
                return blobId;
            }
            case 404: {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Request yielded no ID: %s: " +
                            "%03d %s",
                        req.getURI(), 
                        status.getStatusCode(), 
                        status.getReasonPhrase()));
                }
                return null;
            }
            case 401: {
                throw unauthorized(res, "GET", reqUrl);
            }
            default: {
                throw Errors.defaultErrorSwitch(artifactSetId, 
                        new Errors.CallResult("GET", reqUrl, req, res));
            }
            }
        } finally {
            // Drains what is left of the body so the connection can be reused; consumeQuietly
            // ignores a null entity and swallows I/O errors, so it cannot replace the result or
            // exception above.
            EntityUtils.consumeQuietly(res.getEntity());
        }
    }
    
    /**
     * Gets the mapping reader.
     * @param localId local server ID
     * @return reader, empty if the response has no content
     * @throws IOException if an error occurs
     */
    public IDMappingReader getMappingReader(final UUID localId)
    throws IOException {
        final String reqUrl = peerUrl + "/asm/mappings";
        HttpGet req = new HttpGet(reqUrl);
        req.setHeader("X-Codestation-Client-ID", localId.toString());
        
        // Tracks who owns the response body: it stays true until a reader takes over the open
        // stream, so the finally block drains the entity on every other path.
        boolean consumeEntity = true;
        HttpResponse res = client.execute(req);
        try {
            StatusLine status = res.getStatusLine();
            switch (status.getStatusCode()) {
            case 200: {
                HttpEntity ent = res.getEntity();
                InputStream in = null;
                Charset cs = null;
                // A 200 with no entity or no content stream yields a reader over null instead of
                // null itself, so a successful call returns a reader.
                if (ent != null) {
                    in = ent.getContent();
                    cs = getCharset(ent);
                }
                if ((ent == null) || (in == null)) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Request succeeded " +
                                "without content: %s: %03d %s",
                            req.getURI(), 
                            status.getStatusCode(), 
                            status.getReasonPhrase()));
                    }
                    return new IDMappingReaderBufferedReader(null);
                }
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Request succeeded with " +
                            "content: %s: %03d %s",
                        req.getURI(), 
                        status.getStatusCode(), 
                        status.getReasonPhrase()));
                }
                in = new AbortingInputStream(req, in);
                // The content stream is wrapped together with the request in an
                // AbortingInputStream, then decoded with the response charset and buffered for the
                // mapping reader.
                IDMappingReader reader = new IDMappingReaderBufferedReader(
                    IO.buffer(IO.reader(in, cs)));
                // Clearing the flag before returning keeps the finally block from draining the
                // stream the reader now reads; closing the reader is left to the caller.
                consumeEntity = false;
                return reader;
            }
            // Unlike getBlobId, a 404 here means the mappings endpoint itself is missing and is
            // thrown as an error; 403 gets its own security exception.
            case 401: {
                throw unauthorized(res, "GET", reqUrl);
            }
            case 403: {
                throw forbidden(res, "GET", reqUrl);
            }
            case 404: {
                throw serviceNotFound(res, "GET", reqUrl);
            }
            default: {
                // null is passed where getBlobId passes the artifact set ID, since this request
                // concerns no single artifact set.
                throw Errors.defaultErrorSwitch(null, 
                    new Errors.CallResult("GET", reqUrl, req, res));
            }
            }
        } finally {
            if (consumeEntity) {
                EntityUtils.consumeQuietly(res.getEntity());
            }
        }
    }
    
    /**
     * Starts asynchronous operations, if any.
     */
    public void start() {
        // Delegates to the lifecycle, which reaches start0 through the listener set up in the
        // constructor.
        lifecycle.start();
    }
    
    /**
     * Stops asynchronous operations, if any.
     */
    public void stop() {
        lifecycle.stop();
    }
    
    /**
     * Starts asynchronous operations.
     */
    private void start0() {
        // The HTTP client given to the constructor is started here and stopped in stop0, so its
        // running state follows this connector's lifecycle.
        client.start();
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");
        }
    }
    
    /**
     * Stops asynchronous operations.
     */
    private void stop0() {
        client.stop();
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");
        }
    }
    
    /**
     * Gets the character set for the specified HTTP entity.
     * @param ent HTTP entity
     * @return character set
     */
    private Charset getCharset(final HttpEntity ent) {
        // Each missing piece of the Content-Type falls back to UTF-8. For "text/plain;
        // charset=ISO-8859-1" the first header element carries charset=ISO-8859-1, and that
        // charset is returned.
        Header ct = ent.getContentType();
        if (ct == null) {
            return IO.utf8();
        }
        HeaderElement[] els = ct.getElements();
        if ((els == null) || (els.length == 0)) {
            return IO.utf8();
        }
        NameValuePair nv = els[0].getParameterByName("charset");
        if (nv == null) {
            return IO.utf8();
        }
        String v = nv.getValue();
        if (v == null) {
            return IO.utf8();
        }
        // An unknown or malformed charset name makes Charset.forName throw an unchecked exception,
        // which propagates out of getMappingReader.
        return Charset.forName(v);
    }
    
    /**
     * Creates an exception when the remote service is not found.
     * @param res HTTP result
     * @param method HTTP method
     * @param reqUrl request URL
     * @return exception
     */
    private IOException serviceNotFound(final HttpResponse res, 
            final String method, final String reqUrl) {
        // The server's text appears only in the debug log; the returned exception carries just the
        // method and URL, and its message ends in a line separator from %n.
        String error = getErrorMessage(res);
        // Prefixing ": " lets the text be appended straight after the reason phrase in the log
        // line, or adds nothing when the server sent no text.
        if (error == null) {
            error = "";
        } else {
            error = ": " + error;
        }
        StatusLine status = res.getStatusLine();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Request failed with not found: " +
                    "%s %s: %03d %s%s",
                method, reqUrl, 
                status.getStatusCode(), 
                status.getReasonPhrase(),
                error));
        }
        return new IOException(String.format(
            "Remote service not found: %s %s%n",
            method, reqUrl));
    }
    
    /**
     * Creates an exception when authentication fails.
     * @param res HTTP result
     * @param method HTTP method
     * @param reqUrl request URL
     * @return exception
     */
    private AuthenticationException unauthorized(final HttpResponse res, 
            final String method, final String reqUrl) {
        // As in serviceNotFound, the server text reaches only the debug log; the
        // AuthenticationException names just the request URL.
        String error = getErrorMessage(res);
        if (error == null) {
            error = "";
        } else {
            error = ": " + error;
        }
        StatusLine status = res.getStatusLine();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Unacceptable response: %s %s: " +
                    "%03d %s%s",
                method, reqUrl, 
                status.getStatusCode(), 
                status.getReasonPhrase(),
                error));
        }
        return new AuthenticationException(
            "Cannot authenticate with server: " + reqUrl);
    }
    
    /**
     * Creates an exception when authorization fails.
     * @param res HTTP result
     * @param method HTTP method
     * @param reqUrl request URL
     * @return exception
     */
    private CodestationSecurityException forbidden(final HttpResponse res, 
            final String method, final String reqUrl) {
        // Same pattern as unauthorized, but returns a CodestationSecurityException for a 403
        // response.
        String error = getErrorMessage(res);
        if (error == null) {
            error = "";
        } else {
            error = ": " + error;
        }
        StatusLine status = res.getStatusLine();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Unacceptable response: %s %s: " +
                    "%03d %s%s",
                method, reqUrl, 
                status.getStatusCode(), 
                status.getReasonPhrase(),
                error));
        }
        return new CodestationSecurityException("Access denied: " + reqUrl);
    }
    
    /**
     * Gets the error message returned by the specified server 
     * in the specified HTTP result.
     * @param res HTTP result
     * @return text, or {@code null} if none available
     */
    private String getErrorMessage(final HttpResponse res) {
        // Reads the body only when its Content-Type parses to text/plain, in any letter case. Any
        // other type, a missing header, or a parse or read failure yields null rather than an
        // exception, because this runs while an error result is already being built.
        try {
            HttpEntity ent = res.getEntity();
            if (ent == null) {
                return null;
            }
            
            Header hd = ent.getContentType();
            if (hd == null) {
                return null;
            }
            
            String val = hd.getValue();
            if (val == null) {
                return null;
            }
            
            ContentType ct = ContentType.parse(val);
            if (ct == null) {
                return null;
            }
            
            if (!"text/plain".equalsIgnoreCase(ct.getMimeType())) {
                return null;
            }
            
            // Reads the body to its end, so the drain in the caller's finally block afterwards
            // finds nothing left to read.
            return EntityUtils.toString(ent);
        } catch (ParseException ignore) {
            return null;
        } catch (IOException ignore) {
            return null;
        }
    }
}
