/*
 * Serves the REST resource under "asm", which reads and writes the mapping from an artifact-set
 * UUID to a blob UUID held by an ArtifactSetManager. Each handler takes an operation number from a
 * shared static counter for its trace lines. It then fetches the manager through getASM, runs the
 * matching permission check, calls the manager, and turns any failure into a web error with
 * Errors.mapException. The permission checks go through an AsmResourceSecurity when one is present
 * and are skipped when it is null. compareAndSet lets a client change a mapping only if it still
 * holds the blob ID the client expects, and answers with the current ID when it does not.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.asm.ArtifactSetManagerLookup;
import com.ibm.uclab.csrepl.asm.security.AsmResourceSecurity;
import com.ibm.uclab.csrepl.asm.security.AsmResourceSecurityLookup;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.torrotix.commons.web.annotations.ProducesNoContent;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.log4j.Logger;

/**
 * <p>
 * The "asm" REST resource.
 * </p>
 */
@Path("asm")
public class AsmResource {
    
    private static final Logger log = Logger.getLogger(ArtifactsResource.class);
    
    /**
     * Shared by every instance, so each request gets a distinct op number that ties its opening
     * and "Complete" trace lines together even when requests interleave.
     */
    private static final AtomicLong counter = new AtomicLong();
    
    
    /**
     * May be null when no manager was supplied; getASM then fails each request with a
     * not-implemented error rather than a null pointer.
     */
    private final ArtifactSetManager asm;
    
    /**
     * May be null, in which case each assert helper below lets the call through without any check.
     */
    private final AsmResourceSecurity security;
    
    
    /**
     * Used when the container builds the resource without injection; both collaborators come from
     * their lookups.
     */
    public AsmResource() {
        this(ArtifactSetManagerLookup.get(), AsmResourceSecurityLookup.get());
    }
    
    /**
     * Either argument may be null; see getASM and the assert helpers for what follows from that.
     */
    public AsmResource(@Context ArtifactSetManager asm, @Context AsmResourceSecurity security) {
        this.asm = asm;
        this.security = security;
    }
    
    
    @GET
    @Path("status")
    @Produces(MediaType.TEXT_PLAIN)
    public String getStatus() {
        // Reports "OK" only when getASM returns; a missing manager makes it throw, so the caller
        // gets the not-implemented error instead of a status string.
        long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) log.trace(String.format("[op=%d] GET .../asm/status", op));
        
        try {
            // This would throw an exception if it fails
            getASM();
            return "OK";
        } finally {
            if (log.isTraceEnabled()) log.trace(String.format("[op=%d] Complete", op));
        }
    }
    
    @GET
    @Path("mappings")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getMappings() throws Exception {
        long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) log.trace(String.format("[op=%d] GET .../asm/mappings", op));
        
        try {
            // Check if permitted.
            assertCanGetMappings();
            
            // Here the permission check runs before the manager is fetched, unlike the other
            // handlers, so a refused caller gets the security error even when no manager is
            // present.
            ArtifactSetManager asm = getASM();
            
            // As a StreamingOutput, its write runs when the container sends the body after this
            // method has returned, so failures during that write do not pass through the catch
            // below.
            StreamingOutput entity = new IDMappingEntity(asm);
            
            // Names UTF-8 in the Content-Type explicitly, since the plain TEXT_PLAIN constant
            // carries no charset.
            Map<String, String> charset = Collections.singletonMap("charset", "UTF-8");
            MediaType type = new MediaType("text", "plain", charset);
            
            return Response.ok(entity, type).build();
        } catch (Exception e) {
            // Any failure, including a refused permission, leaves through Errors.mapException as
            // the web error it produces.
            throw Errors.mapException(e);
        } finally {
            if (log.isTraceEnabled()) log.trace(String.format("[op=%d] Complete", op));
        }
    }
    
    @GET
    @Path("artifactSet/{artifactSetId}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response get(@PathParam("artifactSetId") UUIDParam artifactSetId) throws Exception {
        long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] GET .../asm/artifactSet/%s", op, artifactSetId));
        }
        
        try {
            ArtifactSetManager asm = getASM();
            
            UUID asid = artifactSetId.getUUID();
            
            // Check if permitted.
            assertCanReadMapping(asid);
            
            try {
                UUID blobId;
                // A null from getBlobId means the artifact set has no mapping; the not-found error
                // thrown next is caught just below and passed through Errors.mapException like any
                // other failure.
                if ((blobId = asm.getBlobId(asid)) != null) {
                    // The body is the blob UUID in its standard 36-character text form.
                    return Response.ok(blobId.toString()).build();
                } else {
                    throw Errors.notFound("Artifact set not found: " + asid);
                }
            } catch (Exception e) {
                throw Errors.mapException(e);
            }
        } finally {
            if (log.isTraceEnabled()) log.trace(String.format("[op=%d] Complete", op));
        }
    }
    
    @PUT
    @Path("artifactSet/{artifactSetId}")
    @Consumes(MediaType.TEXT_PLAIN)
    @ProducesNoContent
    public Response set(@PathParam("artifactSetId") UUIDParam artifactSetId, UUIDParam blobId) throws Exception {
        long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] PUT .../asm/artifactSet/%s", op, artifactSetId));
            log.trace(String.format("[op=%d] Body: %s", op, blobId));
        }
        
        try {
            ArtifactSetManager asm = getASM();
            
            UUID asid = artifactSetId.getUUID();
            // The unannotated parameter is the request body, read as plain text and parsed as a
            // UUIDParam.
            UUID bid = blobId.getUUID();
            
            // Check if permitted.
            assertCanCreateMapping(asid);
            
            try {
                // No old blob ID is passed, so unlike compareAndSet nothing here compares against
                // the current mapping; only the create permission has been checked, even if a
                // mapping already exists.
                asm.setBlobId(asid, bid);
                return Response.noContent().build();
            } catch (Exception e) {
                throw Errors.mapException(e);
            }
        } finally {
            if (log.isTraceEnabled()) log.trace(String.format("[op=%d] Complete", op));
        }
    }
    
    @POST
    @Path("compareAndSet")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @ProducesNoContent
    public Response compareAndSet(
            @FormParam("artifactSetId") UUIDParam artifactSetId,
            @FormParam("oldBlobId") UUIDParam oldBlobId,
            @FormParam("newBlobId") UUIDParam newBlobId) throws Exception {
        
        long op = counter.getAndIncrement();
        if (log.isTraceEnabled()) {
            log.trace(String.format("[op=%d] POST .../asm/compareAndSet", op));
            log.trace(String.format("[op=%d] FormParam: %s=%s", op, "artifactSetId", artifactSetId));
            log.trace(String.format("[op=%d] FormParam: %s=%s", op, "oldBlobId", oldBlobId));
            log.trace(String.format("[op=%d] FormParam: %s=%s", op, "newBlobId", newBlobId));
        }
        
        try {
            ArtifactSetManager asm = getASM();
            
            UUID asid = artifactSetId.getUUID();
            UUID oldBid = oldBlobId.getUUID();
            UUID newBid = newBlobId.getUUID();
            
            // Check if permitted.  Old blob ID "null" signifies creating a new mapping.
            if (oldBid == null) {
                assertCanCreateMapping(asid);
            } else {
                assertCanUpdateMapping(asid);
            }
            
            try {
                UUID curBid;
                
                // compareAndSetBlobId reports its outcome through the return value. For example,
                // the client sends oldBlobId A while the store holds B: the call returns B and the
                // client gets 409 with body B, which it can send as oldBlobId on its next try.
                if ((curBid = asm.compareAndSetBlobId(asid, oldBid, newBid)) != null) {
                    // Compare failed; report the current blob ID.
                    return Response.status(Response.Status.CONFLICT).entity(curBid.toString()).build();
                } else {
                    // Compare, set succeeded.
                    return Response.noContent().build();
                }
            } catch (Exception e) {
                throw Errors.mapException(e);
            }
        } finally {
            if (log.isTraceEnabled()) log.trace(String.format("[op=%d] Complete", op));
        }
    }
    
    /**
     * Every handler calls this; a null manager becomes a not-implemented error, so status and data
     * requests fail the same way.
     */
    private ArtifactSetManager getASM() {
        if (asm == null) {
            throw Errors.notImplemented("Artifact set manager unavailable");
        }
        
        return asm;
    }
    
    
    /**
     * Public accessor for the security object given at construction; returns null when none was
     * supplied.
     */
    public synchronized AsmResourceSecurity getSecurity() {
        return security;
    }
    
    /**
     * Each assert helper follows one pattern: fetch the security object, skip the check when it is
     * null, and pass a CodestationSecurityException it throws out through Errors.mapException.
     */
    private void assertCanGetMappings() {
        try {
            AsmResourceSecurity security = getSecurity();
            if (security != null) {
                security.assertCanGetMappings();
                // Fall through.
            }
        } catch (CodestationSecurityException e) {
            throw Errors.mapException(e);
        }
    }
    
    private void assertCanReadMapping(UUID artifactSetId) {
        try {
            AsmResourceSecurity security = getSecurity();
            if (security != null) {
                security.assertCanReadMapping(artifactSetId);
                // Fall through.
            }
        } catch (CodestationSecurityException e) {
            throw Errors.mapException(e);
        }
    }
    
    /**
     * Called by set, and by compareAndSet when no old blob ID is given, since both create a
     * mapping.
     */
    private void assertCanCreateMapping(UUID artifactSetId) {
        try {
            AsmResourceSecurity security = getSecurity();
            if (security != null) {
                security.assertCanCreateMapping(artifactSetId);
                // Fall through.
            }
        } catch (CodestationSecurityException e) {
            throw Errors.mapException(e);
        }
    }
    
    /**
     * Used only by compareAndSet when an old blob ID is given; every other write goes through
     * assertCanCreateMapping.
     */
    private void assertCanUpdateMapping(UUID artifactSetId) {
        try {
            AsmResourceSecurity security = getSecurity();
            if (security != null) {
                security.assertCanUpdateMapping(artifactSetId);
                // Fall through.
            }
        } catch (CodestationSecurityException e) {
            throw Errors.mapException(e);
        }
    }
    
}
