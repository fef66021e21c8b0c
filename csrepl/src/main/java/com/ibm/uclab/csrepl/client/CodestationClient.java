/*
 * Talks to an artifact set service over HTTP to fetch a set's file metadata, stream its files, or
 * create builders that upload. The given base URL is normalized once into the artifacts service
 * URL that every request starts from. A Lifecycle starts and stops the HTTP wrapper, and each
 * public operation first checks that the client is active. getMetadata and openArtifactSet both go
 * through callHttp: a GET when there is no filter, or a POST carrying the filter as JSON. A 200
 * reply is parsed, and any other status is turned into an exception by Errors.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReaders;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.streams.AbortingInputStream;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class CodestationClient {
    /**
     * Sent on every request with the local digest name; read back from responses to learn which
     * digest, if any, to check the body with.
     */
    final static String DIGEST_HEADER = "X-Codestation-Digest-Algorithm";
    final static String CS_URL_SUFFIX = "/codestation/v1";
    final static String ARTIFACTS_URL_SUFFIX = "/artifacts";
    
    private final static Logger log = Logger.getLogger(CodestationClient.class);
    
    private final String url;
    private final String serviceUrl;
    private final HttpClientWrapper wrapper;
    private final Lifecycle lifecycle;
    /**
     * Only acts as a marker that getClient has already started the wrapper; getClient returns the
     * wrapper, not this value.
     */
    private HttpClient client;
    
    
    public CodestationClient(String url, HttpClientWrapper wrapper) {
        this.url = url;
        this.serviceUrl = sanitizeUrl(url) + CS_URL_SUFFIX + ARTIFACTS_URL_SUFFIX;
        this.wrapper = wrapper;
        
        // The lifecycle calls back into start0 and stop0, which start and stop the shared HTTP
        // wrapper.
        this.lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            @Override
            public void onStart() {
                start0();
            }


            @Override
            public void onStop() {
                stop0();
            }
        });
    }
    
    
    public String getUrl() {
        return url;
    }


    public void start() {
        lifecycle.start();
    }
    
    
    public void stop() {
        lifecycle.stop();
    }
    
    
    /**
     * Returns the metadata of every file in the set that matches the filter; a null filter sends a
     * plain GET with no filter.
     */
    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter) throws IOException {
        lifecycle.checkActive();
        
        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId");
        }
        
        // For example ".../codestation/v1/artifacts/<id>/meta".
        String reqUrl = String.format("%s/%s/meta", serviceUrl, artifactSetId);
        CallResult result = callHttp(reqUrl, filter);
        
        try {
            final StatusLine status = result.res.getStatusLine();
            
            switch (status.getStatusCode()) {
            case HttpStatus.SC_OK:
                HttpEntity ent = result.res.getEntity();
                InputStream in = null;
                Charset cs = null;
                
                if (ent != null) {
                    in = ent.getContent();
                    cs = getCharset(ent);
                }
                
                // A 200 reply without a body means no files, so an empty list is returned rather
                // than an error.
                if (ent == null || in == null) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Request succeeded without content:"
                                + " %s: %03d %s",
                            reqUrl,
                            status.getStatusCode(),
                            status.getReasonPhrase()));
                    }

                    return new ArrayList<FileMetadata>();
                }
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                        "Request succeeded with content:"
                            + " %s: %03d %s",
                        reqUrl,
                        status.getStatusCode(),
                        status.getReasonPhrase()));
                }
                
                // When the response names a digest algorithm, the body is read through
                // HashCheckingInputStream with that digest; an unknown name fails with
                // IOException.
                MessageDigest dig = getResponseDigest(result.res);
                
                if (dig != null) {
                    in = new HashCheckingInputStream(in, dig);
                }
                
                // The charset comes from the Content-Type header, falling back to UTF-8.
                String json = IO.readText(in, cs);
                
                try {
                    return getMeta(json);
                }
                catch (JSONException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Request succeeded but with invalid JSON:"
                                + " %s: %03d %s",
                            reqUrl,
                            status.getStatusCode(), status.getReasonPhrase()));
                        log.debug("Received content: " + json);
                    }
                    
                    // Malformed JSON is reported as an IOException with the parser error as its
                    // cause; the raw body is logged only at debug level.
                    throw new IOException("Invalid JSON: " + ex.getMessage(), ex);
                }
                
            default:
                // Errors returns the exception for any non-200 status, and it is thrown here.
                throw Errors.defaultErrorSwitch(artifactSetId, result);
            }
        }
        finally {
            // Drains whatever is left of the body on every path, so the connection is released
            // even after errors.
            EntityUtils.consumeQuietly(result.res.getEntity());
        }
    }
    
    
    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) throws IOException {
        lifecycle.checkActive();
        
        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId");
        }
        
        String reqUrl = String.format("%s/%s", serviceUrl, artifactSetId);
        // True until the body is handed to the returned reader; every earlier exit, including
        // errors, drains the entity in finally.
        boolean consumeEntity = true;
        CallResult result = callHttp(reqUrl, filter);
        
        try {
            final StatusLine status = result.res.getStatusLine();
            
            switch (status.getStatusCode()) {
            case HttpStatus.SC_OK:
                HttpEntity ent = result.res.getEntity();
                InputStream in = null;
                String boundary = null;
                
                if (ent != null) {
                    in = ent.getContent();
                    boundary = getBoundary(ent);
                }
                
                // A body that is not multipart, or has no boundary parameter, is treated like no
                // content and yields an empty reader.
                if (ent == null || in == null || boundary == null) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format(
                            "Request succeeded without content:"
                                + " %s: %03d %s",
                            reqUrl,
                            status.getStatusCode(),
                            status.getReasonPhrase()));
                    }

                    return ArtifactSetReaders.empty();
                }
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                        "Request succeeded with content:"
                            + " %s: %03d %s",
                        reqUrl,
                        status.getStatusCode(),
                        status.getReasonPhrase()));
                }
                
                in = new AbortingInputStream(result.req, in);
                
                // Layers are stacked inside out: raw content, then AbortingInputStream with the
                // request, then the digest check if the server named one.
                MessageDigest dig = getResponseDigest(result.res);
                
                if (dig != null) {
                    in = new HashCheckingInputStream(in, dig);
                }
                
                // From here the reader owns the stream; draining it in finally would consume the
                // files before the caller could read them.
                consumeEntity = false;
                
                return ArtifactSetReaders.fromMultipart(in, boundary);
                
            default:
                throw Errors.defaultErrorSwitch(artifactSetId, result);
            }
        }
        finally {
            if (consumeEntity) {
                EntityUtils.consumeQuietly(result.res.getEntity());
            }
        }
    }
    
    
    public ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException {
        lifecycle.checkActive();
        
        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId");
        }
        
        // Builders share the same wrapper and service URL; getClient starts the wrapper the first
        // time it is needed.
        return new ArtifactSetBuilderClientData(artifactSetId, getClient(), serviceUrl);
    }
    
    
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException {
        lifecycle.checkActive();
        
        if (artifactSetId == null) {
            throw new NullPointerException("artifactSetId");
        }
        
        return new ArtifactSetBuilderClientMeta(artifactSetId, getClient(), serviceUrl);
    }
    
    
    /**
     * Synchronized so that concurrent first calls start the wrapper only once.
     */
    private synchronized HttpClientWrapper getClient() {
        if (client == null) {
            wrapper.start();
            client = wrapper.getClient();
        }
        
        return wrapper;
    }
    
    
    /**
     * This removes superfluous details from the URL. This accepts the following URLs and returns
     * the same value in all cases:
     * 
     * <pre>
     *     host:port
     *     host:port/codestation/v1
     *     host:port/codestation/v1/artifacts
     *     host:port/codestation/v1/artifacts//
     *     host:port/codestation/v1/artifacts///////
     *     host:port/artifacts
     *     host:port/artifacts/
     *     host:port/artifacts/////
     *     host:port//////
     *     host:port
     * </pre>
     * 
     * If the URL isn't one of these forms, it returns the URL with extra slashes removed.
     * 
     * @param url
     *            the URL to sanitize
     * @return the corrected URL
     */
    private String sanitizeUrl(String url) {
        // Trace for "host:port/artifacts/////": slashes stripped gives "host:port/artifacts", the
        // artifacts suffix is removed giving "host:port", the service suffix does not match, and
        // the final strip changes nothing.
        url = removeTrailingSlashes(url);
        
        // Check for the artifacts suffix and remove it.
        if (url.endsWith(ARTIFACTS_URL_SUFFIX)) {
            url = url.substring(0, url.length() - ARTIFACTS_URL_SUFFIX.length());
        }
        
        // Check for the CS URL suffix and remove it.
        if (url.endsWith(CS_URL_SUFFIX)) {
            url = url.substring(0, url.length() - CS_URL_SUFFIX.length());
        }
        
        // Remove further trailing slashes.
        url = removeTrailingSlashes(url);
        
        return url;
    }


    /**
     * Scans back from the end and keeps everything up to the last non-slash character; an empty or
     * all-slash string never hits the break and is returned unchanged.
     */
    private String removeTrailingSlashes(String url) {
        for (int i = url.length() - 1; i >= 0; i--) {
            if (url.charAt(i) != '/') {
                url = url.substring(0, i + 1);
                break;
            }
        }
        return url;
    }
    
    
    /**
     * Sends the request for one artifact set URL: GET when the filter is null, otherwise POST with
     * the filter as the body.
     */
    private CallResult callHttp(String url, Filter filter) throws IOException {
        final HttpClientWrapper client = getClient();
        // A fresh MD5 digester per call; its algorithm name goes in the digest header, and for
        // POST the same instance is given to HashInjectingInputStream over the body.
        final MessageDigest dig = IO.md5Digester();
        
        if (filter == null) {
            HttpGet req = new HttpGet(url);
            req.setHeader(DIGEST_HEADER, dig.getAlgorithm());
            
            if (log.isDebugEnabled()) {
                log.debug("Executing: GET " + req.getURI());
            }
            
            return new CallResult("GET", url, req, client.execute(req));
        }
        else {
            HttpPost req = new HttpPost(url);
            // The filter's JSON text is encoded as UTF-8 to match the declared content type.
            byte[] content = filter.toJSON().toString().getBytes(IO.utf8());
            ContentType ct = ContentType.create("application/json", IO.utf8());
            
            InputStream in = new HashInjectingInputStream(
                new ByteArrayInputStream(content), dig);
            
            req.setHeader(DIGEST_HEADER, dig.getAlgorithm());
            
            // A length of -1 tells HttpClient the body length is unknown.
            req.setEntity(new InputStreamEntity(in, -1, ct));
            
            if (log.isDebugEnabled()) {
                log.debug("Executing: POST " + req.getURI());
                log.debug("Includes: " + filter.getIncludes());
                log.debug("Excludes: " + filter.getExcludes());
            }
            
            return new CallResult("POST", url, req, client.execute(req));
        }
    }
    
    
    /**
     * Returns null when the response names no digest, so callers skip the check; otherwise a new
     * digest for the named algorithm.
     */
    private MessageDigest getResponseDigest(HttpResponse res) throws IOException {
        Header h = res.getFirstHeader(DIGEST_HEADER);
        
        if (h == null) {
            return null;
        }
        
        String v = h.getValue();
        
        if (v == null) {
            return null;
        }
        
        try {
            return MessageDigest.getInstance(v);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IOException("Unsupported digest: " + v);
        }
    }
    
    
    /**
     * Reads the charset parameter of the first Content-Type element and falls back to UTF-8
     * whenever any part is missing; an unknown charset name makes Charset.forName throw an
     * unchecked exception.
     */
    private Charset getCharset(HttpEntity ent) {
        Header ct = ent.getContentType();
        
        if (ct == null) {
            return IO.utf8();
        }
        
        HeaderElement[] els = ct.getElements();
        if (els == null || els.length == 0) {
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
        
        return Charset.forName(v);
    }
    
    
    /**
     * Only multipart types, compared case-insensitively, give a boundary: "multipart/mixed;
     * boundary=abc" gives "abc", while "application/json" gives null.
     */
    private String getBoundary(HttpEntity ent) {
        Header ct = ent.getContentType();
        
        if (ct == null) {
            return null;
        }
        
        String val = ct.getValue();
        
        if (val == null) {
            return null;
        }
        
        if (!val.toLowerCase(Locale.US).startsWith("multipart/")) {
            return null;
        }
        
        HeaderElement[] els = ct.getElements();
        if (els == null || els.length == 0) {
            return null;
        }
        
        NameValuePair nv = els[0].getParameterByName("boundary");
        
        if (nv == null) {
            return null;
        }
        
        return nv.getValue();
    }
    
    
    /**
     * Expects a top-level JSON array of objects and keeps their order; anything else raises
     * JSONException.
     */
    private List<FileMetadata> getMeta(String json) throws JSONException {
        List<FileMetadata> meta = new ArrayList<FileMetadata>();
        JSONArray array = new JSONArray(json);
        
        for (int i = 0; i < array.length(); i++) {
            meta.add(FileMetadata.fromJSON(array.getJSONObject(i)));
        }
        
        return meta;
    }
    
    
    private void start0() {
        wrapper.start();
        
        if (log.isDebugEnabled()) {
            log.debug(this + ": started");
        }
    }
    
    
    private void stop0() {
        wrapper.stop();
        
        if (log.isDebugEnabled()) {
            log.debug(this + ": stopped");
        }
    }
}
