/*
 * Serves the REST resource under "bm", which stores uploaded byte streams as blobs in a
 * BlobManager and serves them back by UUID. Uploads go through addBlob, which can wrap the body
 * with a client-named digest as it is read and answers 201 with the new blob's ID. Both download
 * routes share doGetBlob and differ only in whether the blob may come from a remote or must be
 * local. doGetBlob supports one byte range or an appended hash, not both. Every handler numbers
 * its trace lines from a shared counter and maps failures through Errors.mapException; permission
 * checks go through a BmResourceSecurity when present.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.bm.BlobManagerLookup;
import com.ibm.uclab.csrepl.bm.security.BmResourceSecurity;
import com.ibm.uclab.csrepl.bm.security.BmResourceSecurityLookup;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.ibm.uclab.csrepl.http.range.ByteContentRange;
import com.ibm.uclab.csrepl.http.range.ByteRange;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.ibm.uclab.csrepl.streams.SubRangeInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

/**
 * <p>
 * The "bm" REST resource.
 * </p>
 */
@Path("bm")
public class BmResource {
    
    /**
     * HTTP status 206 Partial Content, sent for a satisfiable Range request.
     */
    static final int PARTIAL_CONTENT = 206;
    
    private static final Logger log = Logger.getLogger(ArtifactsResource.class);
    
    /**
     * Static, so op numbers are unique across all instances and concurrent requests.
     */
    private static final AtomicLong counter = new AtomicLong();
    
    
    /**
     * May be null; getBM then rejects every request with a not-implemented error.
     */
    private final BlobManager bm;
    
    /**
     * May be null, in which case assertCanReadBlob and assertCanCreateBlob perform no check.
     */
    private final BmResourceSecurity security;
    
    
    /**
     * Used when the resource is built without injection; both collaborators come from their
     * lookups.
     */
    public BmResource() {
        this(BlobManagerLookup.get(), BmResourceSecurityLookup.get());
    }
    
    
    public BmResource(@Context BlobManager bm, @Context  BmResourceSecurity security) {
        this.bm = bm;
        this.security = security;
    }
    
    
    @GET
    @Path("status")
    @Produces(MediaType.TEXT_PLAIN)
    public String getStatus() {
        // "OK" is returned only when getBM does not throw, so this route reports whether a blob
        // manager is present.
        long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) log.trace(String.format("[op=%d] GET .../bm/status", op));
        
        try {
            // This will throw an exception if the blob manager is not available.
            getBM();
            return "OK";
        } finally {
            if (log.isTraceEnabled()) log.trace(String.format("[op=%d] Complete", op));
        }
    }
    
    @GET
    @Path("blob/{blobId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getBlob(
            @PathParam("blobId") UUIDParam blobId,
            @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest,
            @HeaderParam("Range") ByteRangeHeaderParam rangeHeader) throws Exception {
        
        long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] GET .../bm/blob/%s", op, blobId));
            log.trace(String.format("[op=%d] Header: %s=%s", op, "X-Codestation-Digest-Algorithm", digest));
        }
        
        try {
            // Passing false lets doGetBlob open the blob through openBlob, which may read it from
            // a remote.
            return doGetBlob(blobId, digest, rangeHeader, false);
        } finally {
            if (log.isTraceEnabled()) log.trace(String.format("[op=%d] Complete", op));
        }
    }
    
    @GET
    @Path("localBlob/{blobId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getLocalBlob(
            @PathParam("blobId") UUIDParam blobId,
            @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest,
            @HeaderParam("Range") ByteRangeHeaderParam rangeHeader) throws Exception {
        
        long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] GET .../bm/localBlob/%s", op, blobId));
            log.trace(String.format("[op=%d] Header: %s=%s", op, "X-Codestation-Digest-Algorithm", digest));
        }
        
        try {
            // Passing true restricts doGetBlob to openBlobLocal.
            return doGetBlob(blobId, digest, rangeHeader, true);
        } finally {
            if (log.isTraceEnabled()) log.trace(String.format("[op=%d] Complete", op));
        }
    }
    
    @POST
    @Path("addBlob")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.TEXT_PLAIN)
    public Response addBlob(InputStream in, @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest,
            @Context UriInfo uriInfo) throws Exception {
        long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] POST .../bm/addBlob", op));
            log.trace(String.format("[op=%d] Header: %s=%s", op, "X-Codestation-Digest-Algorithm", digest));
        }
        
        try {
            BlobManager bm = getBM();
            
            assertCanCreateBlob();
            
            // When the header is absent or blank, getDigest gives null and the body reaches
            // bm.addBlob as it arrived; an unknown algorithm name fails the request with Bad
            // Request before anything is stored.
            MessageDigest dig = null;
            if (digest != null) {
                dig = digest.getDigest();
                if (dig != null) {
                    in = new HashCheckingInputStream(in, dig);
                }
            }
            
            try {
                UUID id = bm.addBlob(in);
                
                // The Location points at getBlob, not getLocalBlob, so following it may fetch from
                // a remote. It is built from the base URI, since a relative one would resolve
                // against this request's URI.
                URI location = uriInfo.getBaseUriBuilder().path(BmResource.class).path(BmResource.class, "getBlob").build(id);
                
                // 201 Created with the Location above; the new ID is also sent as plain text in
                // X-Codestation-Blob-ID, besides being the last path segment of the Location.
                Response.ResponseBuilder resb = Response.created(location);
                resb.header("X-Codestation-Blob-ID", id.toString());
                
                return resb.build();
            } catch (Exception e) {
                throw Errors.mapException(e);
            }
        } finally {
            if (log.isTraceEnabled()) log.trace(String.format("[op=%d] Complete", op));
        }
    }
    
    /**
     * The permission check comes first, then both headers are parsed, so a bad header fails before
     * any blob is opened. Once opened, the stream is either handed to the response as its entity
     * or closed in the catch.
     */
    Response doGetBlob(UUIDParam blobIdParam, DigestParam digestHeader, ByteRangeHeaderParam rangeHeader, boolean localOnly) throws Exception {
        BlobManager bm = getBM();
        
        UUID blobId = blobIdParam.getUUID();
        
        // Check if permitted.
        assertCanReadBlob(blobId);
        
        InputStream blob = null;
        try {
            // First parse any parameters.
            MessageDigest digest = null;
            if (digestHeader != null) {
                digest = digestHeader.getDigest();
            }
            // Null when there is no Range header or it lists no ranges; more than one range is
            // refused with Bad Request.
            ByteRange range = getRange(rangeHeader);
            
            // Open the blob (possibly on the remote).
            if (localOnly) {
                blob = bm.openBlobLocal(blobId);
            } else {
                blob = bm.openBlob(blobId);
            }
            if (blob == null) {
                throw Errors.notFound("Blob not found: " + blobId);
            }
            // -1 unless the stream is a SeekableInputStream; with an unknown length a full
            // response is sent without Content-Length.
            long blobLength = getLength(blob);
            
            long rangeLength = -1L;
            
            // Subrange this blob if requested.
            if (range != null) {
                // The sub-range wrapper is built before the range is tested for satisfiability; if
                // that test fails, the exception thrown there reaches the catch, which closes the
                // stream.
                long rangeOffset = range.getAbsoluteOffset(blobLength);
                rangeLength = range.getAbsoluteLength(blobLength);
                blob = new SubRangeInputStream(blob, rangeOffset, rangeLength);
                
                // Cannot compute hash if sub-ranging.
                digest = null;
            }
            
            // Inject a hash if requested.
            if (digest != null) {
                // The hash adds digest.getDigestLength() bytes to the body, which is why the
                // full-response Content-Length below counts them.
                blob = new HashInjectingInputStream(blob, digest);
            }
            
            // Build the response.
            Response.ResponseBuilder resb;
            if (range != null) {
                if (range.isSatisfiable(blobLength)) {
                    // Partial response requested.
                    resb = Response.status(PARTIAL_CONTENT).entity(blob);
                    
                    // Respond with resolved range.
                    resb.header("Content-Range",
                        ByteContentRange.forKnownLengthEntity(range.asSatisfiedRange(blobLength), blobLength));
                    
                    // Here Content-Length is the resolved range length rather than the blob
                    // length, since only those bytes are sent.
                    if (rangeLength != -1L) {
                        resb.header("Content-Length", rangeLength);
                    }
                } else {
                    // The requested range cannot be satisfied for this blob length.
                    throw Errors.requestedRangeNotSatisfiable("Requested Range Not Satisfiable", blobLength);
                }
            } else {
                resb = Response.ok(blob);
                
                // Worked example: a 1000-byte blob requested with SHA-256, whose digest length is
                // 32, gets Content-Length 1032; without the digest header it gets 1000.
                if (blobLength != -1L) {
                    long contentLength;
                    
                    contentLength = blobLength;
                    if (digest != null) {
                        contentLength += digest.getDigestLength();
                    }
                    
                    resb.header("Content-Length", contentLength);
                }
            }
            
            resb.type(MediaType.APPLICATION_OCTET_STREAM_TYPE);
            
            resb.header("X-Codestation-Blob-ID", blobId.toString());
            
            // Advertise that we support range requests.
            resb.header("Accept-Ranges", "bytes");
            
            // The algorithm header is echoed only when a hash was actually injected, so a ranged
            // reply never carries it even if the client asked for one.
            if (digest != null) {
                resb.header("X-Codestation-Digest-Algorithm", digest.getAlgorithm());
            }
            
            return resb.build();
        } catch (Exception e) {
            // No response reads the opened blob, so it is closed here.
            IO.closeNoThrow(blob);
            throw Errors.mapException(e);
        }
    }
    
    /**
     * Only a SeekableInputStream reports its length; any other stream gives -1, which the caller
     * treats as unknown.
     */
    private long getLength(InputStream blob) throws IOException {
        long length = -1;
        if (blob instanceof SeekableInputStream) {
            length = ((SeekableInputStream) blob).length();
        }
        return length;
    }
    
    /**
     * Returns the single range, or null when the header is absent or yields no ranges;
     * header.getRanges itself throws Bad Request for a malformed header.
     */
    private ByteRange getRange(ByteRangeHeaderParam header) {
        ByteRange range = null;
        if (header != null) {
            List<ByteRange> ranges = header.getRanges();
            if (!ranges.isEmpty()) {
                if (ranges.size() > 1) {
                    // Multiple ranges not supported.
                    throw Errors.badRequest("Multiple byte ranges not supported");
                }
                
                range = ranges.get(0);    
            }
        }
        
        return range;
    }
    
    /**
     * Called first by every route, including getStatus, so a missing manager shows up as the same
     * not-implemented error everywhere.
     */
    private BlobManager getBM() {
        if (bm == null) {
            throw Errors.notImplemented("Blob manager unavailable");
        }
        
        return bm;
    }
    
    synchronized BmResourceSecurity getSecurity() {
        return security;
    }
    
    /**
     * Fails through Errors.mapException only when a security object exists and refuses; with none,
     * every blob read is allowed.
     */
    private synchronized void assertCanReadBlob(UUID blobId) {
        try {
            BmResourceSecurity security = getSecurity();
            if (security != null) {
                security.assertCanReadBlob(blobId);
                // Fall through.
            }
        } catch (CodestationSecurityException e) {
            throw Errors.mapException(e);
        }
    }
    
    /**
     * Same pattern as assertCanReadBlob, for uploads; takes no blob ID because the ID does not
     * exist until addBlob returns.
     */
    private synchronized void assertCanCreateBlob() {
        try {
            BmResourceSecurity security = getSecurity();
            if (security != null) {
                security.assertCanCreateBlob();
                // Fall through.
            }
        } catch (CodestationSecurityException e) {
            throw Errors.mapException(e);
        }
    }
    
}
