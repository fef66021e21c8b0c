package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReaders;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurity;
import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurityLookup;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.ibm.uclab.csrepl.streams.ArtifactSetReaderInputStream;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.web.annotations.ProducesNoContent;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;

/**
 * The class that implements the Artifacts REST resource interface.
 */
@Path("artifacts")
public class ArtifactsResource {
	private static final Logger log = Logger.getLogger(ArtifactsResource.class);
	/**
	 * Shared across all instances so each request gets a distinct op number for matching its trace
	 * lines.
	 */
	private static final AtomicLong counter = new AtomicLong();
	
	private static final String MULTIPART_MIXED = "multipart/mixed";
	
	/**
	 * JSON type with an explicit UTF-8 charset, matching the encoding used for metadata bodies.
	 */
	private static final MediaType jsonType = new MediaType(
			MediaType.APPLICATION_JSON_TYPE.getType(), 
			MediaType.APPLICATION_JSON_TYPE.getSubtype(), 
			Collections.singletonMap("charset", IO.utf8().name()));
	
	/**
	 * The facade that provides access to the codestation service.
	 */
	private final CodestationService cs;
	
	private final ArtifactsResourceSecurity security;
	
	/**
	 * Default constructor
	 */
	public ArtifactsResource() {
		// Both dependencies may come back null: a null service makes every data call fail, and a
		// null security object skips access checks.
		this(CodestationServiceLookup.get(), ArtifactsResourceSecurityLookup.get());
	}
	
	/**
	 * Alternate constructor allowing specific implementations of dependencies
	 * 
	 * @param cs the specific codestation service implementation; provide by injection; may be null
	 */
	public ArtifactsResource(@Context CodestationService cs, @Context ArtifactsResourceSecurity security) {
		this.cs = cs;
		this.security = security;
	}
	
	/**
	 * If the service is available, this method will return a 200. 
	 * Otherwise it will return an error response.
	 * 
	 * @return the text string "OK"
	 */
	@GET
	@Path("status")
	@Produces(MediaType.TEXT_PLAIN)
	public String getStatus() {
		long op = counter.getAndIncrement();
		if(log.isTraceEnabled()) {
			log.trace(String.format("[op=%d] GET .../artifacts/status", op));
		}

		// The finally block logs completion whether the call returns or throws.
		try {
			// The getCS method will throw an exception if the CS is unavailable
			getCS();
			return "OK";
		}
		finally {
			if(log.isTraceEnabled()) {
				log.trace(String.format("[op=%d] Complete", op));
			}
		}
	}

	/**
	 * Returns the artifact set meta-data as a JSON array of JSON objects.
	 * 
	 * @param artifactSetId the artifact set id; required
	 * @param digest the name of the message digest algorithm to use for hashing; optional
	 * @param keys the set of metadata keys to return for each artifact; optional
	 * @return a meta-data JSON array
	 * @throws Exception if the get operation fails for any reason
	 */
	@GET
	@Path("{artifactSetId}/meta")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getMeta(
			@PathParam("artifactSetId")
			final UUIDParam artifactSetId,
			
			@HeaderParam("X-Codestation-Digest-Algorithm")
			final DigestParam digest,
			
			@QueryParam("keys")
			final KeysParam keys
	) throws Exception {
		long op = counter.getAndIncrement();
		if(log.isTraceEnabled()) {
			log.trace(String.format("[op=%d] GET .../artifacts/%s/meta", op, artifactSetId));
			log.trace(String.format("[op=%d] Header: %s=%s", op, "X-Codestation-Digest-Algorithm", digest));
			log.trace(String.format("[op=%d] Param: %s=%s", op, "keys", keys));
		}
		
		try {
			// Access is checked before the service is touched, so a denied caller learns nothing
			// about the set.
			assertCanReadArtifacts(artifactSetId.getUUID());
			
			return doGetMeta(
					artifactSetId.getUUID(),
					DigestParam.toDigest(digest),
					MetaFilter.fromKeysParam(keys));
		}
		finally {
			if(log.isTraceEnabled()) {
				log.trace(String.format("[op=%d] Complete", op));
			}
		}
	}
	
	/**
	 * Returns the artifact set meta-data as a JSON array of JSON objects.
	 * 
	 * @param artifactSetId the artifact set id; required
	 * @param digest the name of the message digest algorithm to use for hashing; optional
	 * @param type the message media type of the filter meta-data; required if the filter is non-null/non-empty
	 * @param filterJson input stream with content of a meta-data filter in JSON format; optional
	 * @return a meta-data JSON array
	 * @throws Exception if the get operation fails for any reason
	 */
	@POST
	@Path("{artifactSetId}/meta")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getMeta(
			@PathParam("artifactSetId")
			final UUIDParam artifactSetId,
			
			@HeaderParam("X-Codestation-Digest-Algorithm")
			final DigestParam digest,
			
			@HeaderParam("Content-Type")
			final MediaTypeParam type,

			final InputStream filterJson
	) throws Exception {
		long op = counter.getAndIncrement();
		if(log.isTraceEnabled()) {
			log.trace(String.format("[op=%d] POST .../artifacts/%s/meta", op, artifactSetId));
			log.trace(String.format("[op=%d] Header: %s=%s", op, "X-Codestation-Digest-Algorithm", digest));
			log.trace(String.format("[op=%d] Header: Content-Type=%s", op, type));
		}
		
		try {
			UUID asid = artifactSetId.getUUID();
			
			assertCanReadArtifacts(asid);
			
			MessageDigest dig = DigestParam.toDigest(digest);
			
			MetaFilter filter = MetaFilter.getDefaultFilter();
			// Without a body the default filter applies and no hash check runs.
			if(filterJson != null) {
				InputStream in = filterJson;
				// When a digest is named, the filter body is read through a hash check against it.
				if(dig != null) {
					in = new HashCheckingInputStream(in, dig);
				}
				filter = new MetaFilterParser(in, MediaTypeParam.toType(type)).getFilter();
			}
			
			return doGetMeta(asid, dig, filter);
		}
		finally {
			if(log.isTraceEnabled()) {
				log.trace(String.format("[op=%d] Complete", op));
			}
		}
	}
	
	/**
	 * Returns the artifact set data as a multi-part MIME stream.  
	 * This requires the caller to parse the multi-part response.
	 * 
	 * @param artifactSetId the artifact set id; required
	 * @param digest the name of the message digest algorithm to use for hashing; optional
	 * @return a multi-part MIME formatted response
	 * @throws Exception if the get operation fails for any reason
	 */
	@GET
	@Path("{artifactSetId}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getData(
			@PathParam("artifactSetId")
			final UUIDParam artifactSetId,
			
			@HeaderParam("X-Codestation-Digest-Algorithm")
			final DigestParam digest
	) throws Exception {
		long op = counter.getAndIncrement();
		if(log.isTraceEnabled()) {
			log.trace(String.format("[op=%d] GET .../artifacts/%s", op, artifactSetId));
			log.trace(String.format("[op=%d] Header: %s=%s", op, "X-Codestation-Digest-Algorithm", digest));
		}
		
		try {
			assertCanReadArtifacts(artifactSetId.getUUID());
			
			// An empty media type and null body stand for "no filter".
			return doGetData(artifactSetId, digest, new MediaTypeParam(), null);
		}
		finally {
			if(log.isTraceEnabled()) {
				log.trace(String.format("[op=%d] Complete", op));
			}
		}
	}

	/**
	 * Returns the artifact set data as a multi-part MIME stream.  
	 * This requires the caller to parse the multi-part response.
	 * 
	 * @param artifactSetId the artifact set id; required
	 * @param digest the name of the message digest algorithm to use for hashing; optional
	 * @param type the message media type of the filter meta-data; required if the filter is non-null/non-empty
	 * @param filterJson input stream with content of a meta-data filter in JSON format; optional
	 * @return a multi-part MIME formatted response
	 * @throws Exception if the get operation fails for any reason
	 */
	@POST
	@Path("{artifactSetId}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response getData(
			@PathParam("artifactSetId")
			final UUIDParam artifactSetId,
			
			@HeaderParam("X-Codestation-Digest-Algorithm")
			final DigestParam digest,
			
			@HeaderParam("Content-Type")
			final MediaTypeParam type,
			
			final InputStream filterJson
	) throws Exception {
		long op = counter.getAndIncrement();
		if(log.isTraceEnabled()) {
			log.trace(String.format("[op=%d] POST .../artifacts/%s", op, artifactSetId));
			log.trace(String.format("[op=%d] Header: %s=%s", op, "X-Codestation-Digest-Algorithm", digest));
			log.trace(String.format("[op=%d] Header: Content-Type=%s", op, type));
		}
		
		try {
			assertCanReadArtifacts(artifactSetId.getUUID());
			
			return doGetData(artifactSetId, digest, type, filterJson);
		}
		finally {
			if(log.isTraceEnabled()) {
				log.trace(String.format("[op=%d] Complete", op));
			}
		}
	}
	
	/**
	 * Updates the metadata of the specified artifact set.
	 * This either adds the specified metadata or replaces existing metadata with the same file paths.
	 * 
	 * @param artifactSetId the artifact set id; required
	 * @param digest the name of the message digest algorithm to use for hashing; optional
	 * @param type the message media type of the meta-data; required
	 * @param metaJson input stream with content with meta-data to add or update in JSON format; optional
	 * @return the status of the update operation
	 * @throws Exception if the update operation fails for any reason 
	 */
	@POST
	@Path("{artifactSetId}/meta/update")
	@Consumes(MediaType.APPLICATION_JSON)
	@ProducesNoContent
	public Response updateMeta(
			@PathParam("artifactSetId")
			final UUIDParam artifactSetId,

			@HeaderParam("X-Codestation-Digest-Algorithm")
			final DigestParam digest,

			@HeaderParam("Content-Type")
			final MediaTypeParam type,
			
			InputStream metaJson
	) throws Exception {
		long op = counter.getAndIncrement();
		if(log.isTraceEnabled()) {
			log.trace(String.format("[op=%d] POST .../artifacts/%s/meta/update", op, artifactSetId));
			log.trace(String.format("[op=%d] Header: %s=%s", op, "X-Codestation-Digest-Algorithm", digest));
			log.trace(String.format("[op=%d] Header: Content-Type=%s", op, type));
		}

		try {
			// Checked first so an unavailable service is reported before access checks run.
			CodestationService cs = getCS();
			
			UUID asid = artifactSetId.getUUID();
			
			assertCanReadArtifacts(asid);
			// Updating requires both read and update rights.
			assertCanUpdateArtifacts(asid);
			
			MessageDigest dig = null;
			if(digest != null) {
				dig = digest.getDigest();
				if(dig != null && metaJson != null) {
					metaJson = new HashCheckingInputStream(metaJson, dig);
				}
			}
			
			try {
				// The parse runs in the try below so its failures are mapped to HTTP errors.
				List<FileMetadata> meta = new MetaParser(metaJson, type.getType()).getMeta();
				
				ArtifactSetBuilder builder = cs.createMetadataOnlyBuilder(asid);
				try {
					for(FileMetadata m : meta) {
						// TODO: Should these be checked for directories only?
						builder.addItem(m, null);
					}
					
					// After commit the abort in finally still runs; it must leave a committed
					// builder as it is.
					builder.commit();
				}
				finally {
					// Runs on every path so a failure partway through drops the partial update.
					builder.abort();
				}
				
				Response.ResponseBuilder resb = Response.noContent();
				resb.header("X-Codestation-Artifact-Set-ID", asid.toString());
				
				return resb.build();
			}
			catch(Exception e) {
				throw Errors.mapException(e);
			}
		}
		finally {
			if(log.isTraceEnabled()) {
				log.trace(String.format("[op=%d] Complete", op));
			}
		}
	}
	
	/**
	 * Updates the data of the specified artifact set.
	 * This either adds the specified metadata or replaces existing metadata with the same file paths.
	 * Metadata and data that are not in the update will be unaffected.
	 * 
	 * @param artifactSetId the artifact set id; required
	 * @param digest the name of the message digest algorithm to use for hashing; optional
	 * @param type the message media type of the data; required 
	 * @param dataMultipart input stream with content of the data in multi-part MIME format; required
	 * @return the status of the update operation
	 * @throws Exception if the update operation fails for any reason 
	 */
	@POST
	@Path("{artifactSetId}/update")
	@Consumes(MULTIPART_MIXED)
	@ProducesNoContent
	public Response updateData(
			@PathParam("artifactSetId")
			final UUIDParam artifactSetId,

			@HeaderParam("X-Codestation-Digest-Algorithm")
			final DigestParam digest,
			
			@HeaderParam(HttpHeaders.CONTENT_TYPE)
			final MediaTypeParam type,
			
			InputStream dataMultipart
	) throws Exception {
		long op = counter.getAndIncrement();
		if(log.isTraceEnabled()) {
			log.trace(String.format("[op=%d] POST .../artifacts/%s/update", op, artifactSetId));
			log.trace(String.format("[op=%d] Header: %s=%s", op, "X-Codestation-Digest-Algorithm", digest));
			log.trace(String.format("[op=%d] Header: Content-Type=%s", op, type));
		}
		
		try {
			CodestationService cs = getCS();
			
			UUID asid = artifactSetId.getUUID();
			
			assertCanReadArtifacts(asid);
			assertCanUpdateArtifacts(asid);
			
			String boundary = null;
			if(type != null) {
				// A multipart body cannot be split without its boundary, so a missing one is a bad
				// request.
				boundary = getBoundary(type.getType());
			}
			
			if(boundary == null) {
				throw Errors.badRequest("No boundary in Content-Type");
			}
			
			MessageDigest dig = null;
			if(digest != null) {
				dig = digest.getDigest();
				if(dig != null && dataMultipart != null) {
					// The hash is checked over the whole raw multipart body, not per part.
					dataMultipart = new HashCheckingInputStream(dataMultipart, dig);
				}
			}
			
			try {
				ArtifactSetBuilder builder = cs.createBuilder(asid);
				try {
					ArtifactSetReader reader = ArtifactSetReaders.fromMultipart(dataMultipart, boundary);
					try {
						CodestationInputStream in;
						while((in = reader.read()) != null) {
							try {
								// Only non-directory items take their content stream.
								if(in.getMeta().getType() == FileMetadata.Type.DIRECTORY) {
									// Directories are added without a content stream
									builder.addItem(in.getMeta(), null);
								}
								else {
									builder.addItem(in.getMeta(), in);
								}
							}
							finally {
								// Each part is closed before the next read, whether or not adding
								// it failed.
								in.close();
							}
						}
					}
					finally {
						// The reader is closed before commit, so all parts are consumed first.
						reader.close();
					}
					
					builder.commit();
				}
				finally {
					builder.abort();
				}
				
				Response.ResponseBuilder resb = Response.noContent();
				resb.header("X-Codestation-Artifact-Set-ID", asid.toString());
				
				return resb.build();
			}
			catch(Exception e) {
				throw Errors.mapException(e);
			}
		}
		finally {
			if(log.isTraceEnabled()) {
				log.trace(String.format("[op=%d] Complete", op));
			}
		}
	}
	
	private CodestationService getCS() {
		if(cs == null) {
			// Reported as not implemented so clients can tell a missing service from a missing
			// set.
			throw Errors.notImplemented("Artifacts service unavailable");
		}
		
		return cs;
	}
	
	private Response doGetData(
			UUIDParam artifactSetId,
			DigestParam digest,
			MediaTypeParam type,
			InputStream filterJson
	) throws Exception {
		CodestationService cs = getCS();
		
		UUID asid = artifactSetId.getUUID();
		
		MessageDigest dig = null;
		if(digest != null) {
			dig = digest.getDigest();
			if(dig != null && filterJson != null) {
				filterJson = new HashCheckingInputStream(filterJson, dig);
			}
		}
		
		try {
			// The parser gets a null stream when no filter was posted; type.getType() needs a
			// non-null type, which the GET path supplies as an empty MediaTypeParam.
			MetaFilter filter = new MetaFilterParser(filterJson, type.getType()).getFilter();
			ArtifactSetReader reader = cs.openArtifactSet(asid, filter.getFileFilter());
			// The response streams the set lazily; the reader is consumed as the client reads.
			ArtifactSetReaderInputStream in = new ArtifactSetReaderInputStream(reader);
			
			InputStream resIn = in;
			if(dig != null) {
				// The digest is written into the outgoing stream and its algorithm named in a
				// header so the client can verify it.
				resIn = new HashInjectingInputStream(resIn, dig);
			}
			
			// The boundary comes from the stream wrapper, so the header matches the body it
			// writes.
			MediaType resType = getMultipartType(in.getBoundary());
			
			Response.ResponseBuilder resb = Response.ok(resIn, resType);
			resb.header("X-Codestation-Artifact-Set-ID", asid.toString());
			if(dig != null) {
				resb.header("X-Codestation-Digest-Algorithm", dig.getAlgorithm());
			}
			
			return resb.build();
		}
		catch(FileNotFoundException e) {
			throw handleFileNotFoundException(asid, e);
		}
		catch(Exception e) {
			throw Errors.mapException(e);
		}
	}
	
	private MediaType getMultipartType(String boundary) {
		// Builds multipart/mixed with the stream's boundary, e.g. "multipart/mixed; boundary=abc".
		return new MediaType(
				MediaType.MULTIPART_FORM_DATA_TYPE.getType(),
				"mixed",
				Collections.singletonMap("boundary", boundary));
	}
	
	private String getBoundary(MediaType type) {
		if(type == null) {
			return null;
		}
		
		// Returns null when the content type has no boundary parameter.
		return type.getParameters().get("boundary");
	}
	
	private Response doGetMeta(UUID asid, MessageDigest digest, MetaFilter filter) throws Exception {
		CodestationService cs = getCS();
		
		try {
			List<FileMetadata> meta = cs.getMetadata(asid, filter.getFileFilter());
			JSONArray jarray = new JSONArray();
			for(FileMetadata m : meta) {
				jarray.put(m.toJSON(filter.getKeys()));
			}
			
			// The whole JSON array is built in memory before sending, encoded as UTF-8 to match
			// jsonType.
			InputStream resIn = new ByteArrayInputStream(jarray.toString().getBytes(IO.utf8()));
			if(digest != null) {
				resIn = new HashInjectingInputStream(resIn, digest);
			}
			
			Response.ResponseBuilder resb = Response.ok(resIn, jsonType);
			resb.header("X-Codestation-Artifact-Set-ID", asid.toString());
			if(digest != null) {
				resb.header("X-Codestation-Digest-Algorithm", digest.getAlgorithm());
			}
			
			return resb.build();
		}
		catch(FileNotFoundException e) {
			// Rethrow as a 404 response
			throw handleFileNotFoundException(asid, e);
		}
		catch(Exception e) {
			throw Errors.mapException(e);
		}
	}
	
	private WebApplicationException handleFileNotFoundException(UUID asid, FileNotFoundException e) {
		// Logged at warn with the cause, while the client gets only the set id.
		log.warn("Sending 404 to client: no artifact files for " + asid + ": " + e.getMessage());
		return Errors.notFound("Artifact set not found: " + asid, e);
	}
	
	/**
	 * Synchronized read of a final field; the checks below go through it rather than the field.
	 */
	public synchronized ArtifactsResourceSecurity getSecurity() {
		return security;
	}
	
	private void assertCanReadArtifacts(UUID artifactSetId) {
		try {
			ArtifactsResourceSecurity security = getSecurity();
			// A null security object allows every read.
			if(security != null) {
				security.assertCanReadArtifacts(artifactSetId);
			}
		}
		catch(CodestationSecurityException e) {
			// Security failures are turned into web exceptions like other errors.
			throw Errors.mapException(e);
		}
	}
	
	private void assertCanUpdateArtifacts(UUID artifactSetId) {
		try {
			ArtifactsResourceSecurity security = getSecurity();
			if(security != null) {
				// A null security object allows every update.
				security.assertCanUpdateArtifacts(artifactSetId);
			}
		}
		catch(CodestationSecurityException e) {
			throw Errors.mapException(e);
		}
	}
}
