/*
 * Collects metadata for an artifact set without uploading any content, then sends it all at once
 * on commit. Each added entry's content is hashed locally by getHash to fill in its hash and
 * length, and the results accumulate in metas. commit turns the list into a JSON array and POSTs
 * it to serviceUrl/artifactSetId/meta/update, with a digest of the body computed by
 * HashInjectingInputStream. abort just drops the list, and isMetadataOnly reports true.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;

class ArtifactSetBuilderClientMeta implements ArtifactSetBuilder {

	private static final Logger log = Logger.getLogger( ArtifactSetBuilderClientMeta.class );

	private final UUID artifactSetId;
	private final HttpClientWrapper client;
	private final String serviceUrl;

	/**
	 * dig and buf are created on the first getHash call and reused for every entry, so getHash
	 * calls must not overlap.
	 */
	private MessageDigest dig;

	private byte[] buf;

	/**
	 * Set to null by commit and abort; the add methods' closed check runs before it is touched.
	 */
	private List<FileMetadata> metas;

	private boolean aborted;
	private boolean committed;



	/**
	 * Hex digest and byte count of one entry's content; hash is null and length 0 when there is no
	 * content.
	 */
	static class HashResult {

		String hash;
		long length;


		HashResult(String hash_, long length_) {
			this.hash = hash_;
			this.length = length_;
		}
	}



	ArtifactSetBuilderClientMeta(UUID artifactSetId_, HttpClientWrapper client_, String serviceUrl_) {
		this.artifactSetId = artifactSetId_;
		this.client = client_;
		this.serviceUrl = serviceUrl_;

		this.metas = new ArrayList<>();
	}


	@Override
	public void addFromLister(FileLister lister) throws IOException {
		if (this.committed || this.aborted)  throw new IOException( "Closed" );

		for (TypedFile f : lister.list()) {
			File file = f.translate( lister.base() );

			// Only FileNotFoundException skips an entry; any other read error ends the walk and
			// propagates.
			try {
				FileMetadata.Type type;
				HashResult hr;
				switch (f.type()) {
				case DIRECTORY:
					type = FileMetadata.Type.DIRECTORY;
					// Directories hash nothing, giving a null hash and length 0; symlinks are
					// hashed over their UTF-8 target path.
					hr = getHash( null, true );
					break;

				case REGULAR:
					type = FileMetadata.Type.FILE;
					// The stream opened here is closed by getHash because close is true.
					hr = getHash( new FileInputStream( file ), true );
					break;

				case SYMLINK:
					type = FileMetadata.Type.SYMLINK;
					hr = getHash( new ByteArrayInputStream( f.linkPath().getBytes( IO.utf8() ) ),
							true );
					break;

				default:
					throw new RuntimeException( "Missing case: " + f.type() );
				}

				FileMetadata m = new FileMetadata( type, f.path(), hr.length );
				m.setHash( hr.hash );
				m.setLastModified( file.lastModified() );
				setPerms( m, f.permissionView( UnixPermissions.class ) );
				this.metas.add( m );
			}
			catch (FileNotFoundException swallow) {
				// Apparently it vanished.
			}
		}
	}


	@Override
	public void addItem(FileMetadata meta_, InputStream content) throws IOException {
		if (this.committed || this.aborted)  throw new IOException( "Closed" );

		if (meta_.getType() == FileMetadata.Type.DIRECTORY && content != null) {
			throw new IllegalArgumentException( "Directory type cannot accept content" );
		}

		if (meta_.getType() == FileMetadata.Type.SYMLINK && content == null) {
			throw new NullPointerException( "Symlink type must have link target as content" );
		}

		// With no content the caller's length and hash are kept; with content both are replaced by
		// the measured values, so a 10000-byte stream gives length 10000.
		if (content == null) {
			meta_ = meta_.copy();
		}
		else {
			// close is false, so the caller's stream stays open for the caller to close.
			HashResult hr = getHash( content, false );
			meta_ = meta_.withLength( hr.length );
			meta_.setHash( hr.hash );
		}

		this.metas.add( meta_ );
	}



	@Override
	public void commit() throws IOException {
		if (this.aborted || this.committed) return;
		// committed is set and the list dropped before the request, so if the POST fails the
		// entries are lost and a second commit returns without sending.
		this.committed = true;

		List<FileMetadata> metas = this.metas;
		this.metas = null;

		final String reqUrl = String.format( "%s/%s/meta/update", this.serviceUrl, this.artifactSetId );
		HttpPost req = new HttpPost( reqUrl );

		JSONArray jarray = new JSONArray();
		for (FileMetadata m : metas) {
			jarray.put( m.toJSON() );
		}

		// The whole JSON body is built in memory; the digest header names the algorithm of the
		// same digester that hashes it.
		byte[] content = jarray.toString().getBytes( IO.utf8() );

		MessageDigest dig = IO.md5Digester();

		ContentType ct = ContentType.create( "application/json", IO.utf8() );

		InputStream in = new HashInjectingInputStream(
				new ByteArrayInputStream( content ), dig );

		req.setHeader( "X-Codestation-Digest-Algorithm", dig.getAlgorithm() );

		// A length of -1 leaves the size unknown, so the body is sent chunked.
		req.setEntity( new InputStreamEntity( in, -1, ct ) );

		if (log.isDebugEnabled())  log.debug( "Executing: POST " + req.getURI() );
		CallResult result = new CallResult( "POST", reqUrl, req, client.execute( req ) );
		try {
			StatusLine status = result.res.getStatusLine();
			// 204 No Content is the only success; other codes become an exception from
			// Errors.defaultErrorSwitch, and the body is consumed either way.
			switch (status.getStatusCode()) {
			case HttpStatus.SC_NO_CONTENT:
				if (log.isDebugEnabled()) {
					log.debug( String.format( "Request succeeded: %s: %03d %s", reqUrl,
							status.getStatusCode(), status.getReasonPhrase() ) );
				}
				break;

			default:
				throw Errors.defaultErrorSwitch( this.artifactSetId, result );
			}
		} finally {
			EntityUtils.consumeQuietly( result.res.getEntity() );
		}
	}


	@Override
	public void abort() throws IOException {
		if (this.aborted || this.committed) return;
		this.aborted = true;

		// Only drops the collected metadata; nothing is sent before commit, so there is nothing to
		// undo on the server.
		this.metas = null;
	}


	@Override
	public boolean isMetadataOnly() {
		return true;
	}


	/**
	 * Same mapping as the data builder: an empty user or group becomes null, the mode is copied as
	 * is, and a null view changes nothing.
	 */
	private void setPerms(FileMetadata meta, UnixPermissions perms) {
		if (perms == null) return;

		String user = perms.getUser();
		String group = perms.getGroup();
		int mode = perms.getMode();

		if (user != null && user.length() == 0) user = null;
		if (group != null && group.length() == 0) group = null;

		meta.setUnixUser( user );
		meta.setUnixGroup( group );
		meta.setUnixMode( mode );
	}


	/**
	 * Resets the digest, then reads the stream to its end in 4096-byte chunks, feeding each to the
	 * digest and adding its size. A 10000-byte file reads 4096, 4096 and 1808 bytes, giving length
	 * 10000 and the hex of the final digest.
	 */
	private HashResult getHash(InputStream in, boolean close) throws IOException {
		if (in == null) return new HashResult( null, 0 );

		try {
			if (this.dig == null)  this.dig = IO.sha256Digester();
			if (this.buf == null)  this.buf = new byte[4096];
			this.dig.reset();

			long len = 0;
			int n;
			while ((n = in.read( this.buf )) != -1) {
				this.dig.update( this.buf, 0, n );
				len += n;
			}

			byte[] h = this.dig.digest();
			return new HashResult( Hex.encodeHexString( h ), len );
		}
		finally {
			// Closes the stream only when close is true, even if reading failed.
			if (close) in.close();
		}
	}

}
