/*
 * Uploads an artifact set's entries and contents to the server as one streamed POST while the
 * caller is still adding items. Items go into an ArtifactSetReaderImpl, whose output is read
 * through ArtifactSetReaderInputStream and an MD5 HashInjectingInputStream by a daemon thread
 * running run(), which sends it to serviceUrl/artifactSetId/update. The first add or commit starts
 * that thread. commit closes the reader and waits for the response, while abort cancels the hash
 * stream first. Failures on the uploader thread are kept in uploaderError and rethrown as
 * IOException on the caller's next add or commit.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.streams.ArtifactSetReaderInputStream;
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
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

class ArtifactSetBuilderClientData implements ArtifactSetBuilder, Runnable {

	private static final Logger log = Logger.getLogger( ArtifactSetBuilderClientData.class );

	private final UUID artifactSetId;
	private final HttpClientWrapper client;
	private final String serviceUrl;

	private final ArtifactSetReaderImpl reader;
	private final ArtifactSetReaderInputStream in;
	private final HashInjectingInputStream hashIn;

	/**
	 * Written only on the caller's side, never by run; once either is set, the add methods throw
	 * and commit and abort return at once.
	 */
	private boolean aborted;
	private boolean committed;

	/**
	 * Null until initStream first runs; abort checks it so it never joins a thread that was never
	 * started.
	 */
	private Thread uploader;

	/**
	 * Volatile because the uploader thread writes it while the caller's thread reads it in
	 * checkForUploaderError.
	 */
	private volatile Throwable uploaderError;



	ArtifactSetBuilderClientData(UUID artifactSetId_, HttpClientWrapper client_, String serviceUrl_) {
		this.artifactSetId = artifactSetId_;
		this.client = client_;
		this.serviceUrl = serviceUrl_;

		this.reader = new ArtifactSetReaderImpl( this );
		this.in = new ArtifactSetReaderInputStream( this.reader );
		this.hashIn = new HashInjectingInputStream( this.in, IO.md5Digester() );
	}


	@Override
	public void addFromLister(FileLister lister) throws IOException {
		if (this.committed || this.aborted)  throw new IOException( "Closed" );

		initStream();

		// Checked before each entry, so an upload that has already failed ends the walk at the
		// next file.
		for (TypedFile f : lister.list()) {
			checkForUploaderError();

			// Only FileNotFoundException skips an entry; any other read error ends the walk and
			// propagates.
			File file = f.translate( lister.base() );

			try {
				FileMetadata.Type type;
				InputStream data;
				switch (f.type()) {
				case DIRECTORY:
					type = FileMetadata.Type.DIRECTORY;
					data = null;
					break;

				case REGULAR:
					type = FileMetadata.Type.FILE;
					data = new FileInputStream( file );
					break;

				case SYMLINK:
					type = FileMetadata.Type.SYMLINK;
					data = new ByteArrayInputStream( f.linkPath().getBytes( IO.utf8() ) );
					break;

				default:
					throw new RuntimeException( "Missing case: " + f.type() );
				}

				try {
					// Length is given as 0 for every type; the entry's size is not measured here.
					FileMetadata meta = new FileMetadata( type, f.path(), 0 );
					meta.setLastModified( file.lastModified() );
					setPerms( meta, f.permissionView( UnixPermissions.class ) );
					reader.add( data, meta );
				}
				finally {
					// Closed as soon as reader.add returns or throws, so each file is held open
					// only while its own entry is added.
					if (data != null)  data.close();
				}
			}
			catch (FileNotFoundException swallow) {
				// Apparently it vanished.
			}
		}
	}


	@Override
	public void addItem(FileMetadata meta_, InputStream content) throws IOException {
		if (this.committed || this.aborted)  throw new IOException( "Closed" );

		initStream();

		meta_ = meta_.copy();

		// These checks run after initStream, so even a rejected item has started the uploader; a
		// FILE with null content is accepted.
		if (meta_.getType() == FileMetadata.Type.DIRECTORY && content != null) {
			throw new IllegalArgumentException( "Directory type cannot accept content" );
		}

		if (meta_.getType() == FileMetadata.Type.SYMLINK && content == null) {
			throw new NullPointerException( "Symlink type must have link target as content" );
		}

		checkForUploaderError();

		reader.add( content, meta_ );
	}


	@Override
	public void commit() throws IOException {
		// committed is set before the upload finishes, so a failed commit cannot be retried; a
		// second call returns without doing anything.
		if (this.aborted || this.committed)  return;

		this.committed = true;

		initStream();

		// Closes the reader so the uploader's stream can reach its end, then waits for the POST to
		// return.
		this.reader.close();
		try {
			this.uploader.join();
		}
		catch (InterruptedException e) {
			// An interrupted wait turns the commit into an abort and cancels the hash stream; any
			// uploader error is still reported below.
			if (log.isDebugEnabled())  log.debug( "Interrupted", e );
			this.aborted = true;
			this.committed = false;
			this.hashIn.abort();
		}

		checkForUploaderError();
	}


	@Override
	public void abort() throws IOException {
		if (this.aborted || this.committed)  return;

		this.aborted = true;

		// The hash stream is aborted before the reader is closed, the reverse of commit, which
		// only closes the reader.
		this.hashIn.abort();
		this.reader.close();

		// Nothing to wait for if no item was ever added; an interrupted wait is only logged and
		// the builder stays aborted.
		if (this.uploader != null) {
			try {
				this.uploader.join();
			}
			catch (InterruptedException swallow) {
				if (log.isDebugEnabled())  log.debug( "Interrupted", swallow );
			}
		}
	}


	@Override
	public boolean isMetadataOnly() {
		return false;
	}


	@Override
	public void run() {
		// Runs on the uploader thread; every failure, a non-204 reply included, ends in the catch
		// below, which stores it instead of throwing.
		try {
			final String reqUrl = String.format(
					"%s/%s/update", this.serviceUrl, this.artifactSetId );
			HttpPost req = new HttpPost( reqUrl );

			// The boundary is a parameter of the type and must match the one the stream writes
			// between parts.
			ContentType ct = ContentType.create( "multipart/mixed",
					new BasicNameValuePair( "boundary", this.in.getBoundary() ) );

			// Names MD5 for the IO.md5Digester given to hashIn.
			req.setHeader( "X-Codestation-Digest-Algorithm", "MD5" );

			// A length of -1 leaves the size unknown, so HttpClient sends the body chunked while
			// items are still being added.
			req.setEntity( new InputStreamEntity( this.hashIn, -1, ct ) );

			String name = Thread.currentThread().getName();
			Thread.currentThread().setName( name + ": POST " + reqUrl );

			if (log.isDebugEnabled())  log.debug( "Executing: POST " + req.getURI() );
			CallResult result = new CallResult(
					"POST", reqUrl, req, client.execute( req ) );
			try {
				StatusLine status = result.res.getStatusLine();
				// Only 204 No Content counts as success; any other code becomes an exception from
				// Errors.defaultErrorSwitch and is thrown into the catch below.
				switch (status.getStatusCode()) {
				case HttpStatus.SC_NO_CONTENT:
					if (log.isDebugEnabled())  log.debug( String.format(
							"Request succeeded: %s: %03d %s",
							reqUrl,
							status.getStatusCode(),
							status.getReasonPhrase() ) );
					break;

				default:
					throw Errors.defaultErrorSwitch( this.artifactSetId, result );
				}
			}
			finally {
				// Consumes any remaining body on success or failure so the connection can be
				// released.
				EntityUtils.consumeQuietly( result.res.getEntity() );
			}
		}
		catch (Throwable e) {
			if (log.isDebugEnabled())  log.debug( "Exception in uploader: " + e.getMessage(), e );
			try {
				// Cancels the hash stream after a failure; the finally stores the error even if
				// the abort itself throws, so the caller still sees the first failure.
				this.hashIn.abort();
			}
			catch (Throwable swallow) {
				if (log.isDebugEnabled())  log.debug( "Swallowing: " + swallow, swallow );
			}
			finally {
				this.uploaderError = e;
			}
		}
		finally {
			if (log.isDebugEnabled())  log.debug( "Uploader terminating" );
		}
	}


	/**
	 * Keeps the uploader's message and cause; it throws on every later call, since uploaderError
	 * is never cleared.
	 */
	void checkForUploaderError() throws IOException {
		Throwable ue = this.uploaderError;
		if (ue != null)  throw new IOException( ue.getMessage(), ue );
	}


	private void initStream() throws IOException {
		// Starts the uploader at most once per builder, as a daemon so it does not keep the JVM
		// alive.
		if (this.uploader == null) {
			this.uploader = new Thread( this );
			this.uploader.setDaemon( true );
			this.uploader.setName( "Uploader[" + this.artifactSetId + "]" );
			this.uploader.start();
		}

		checkForUploaderError();
	}


	/**
	 * A null permission view leaves meta untouched; an empty user or group name is stored as null,
	 * and the mode is always copied.
	 */
	private void setPerms(FileMetadata meta, UnixPermissions perms) {
		if (perms == null)  return;

		String user = perms.getUser();
		String group = perms.getGroup();
		int mode = perms.getMode();

		if (user != null && user.length() == 0)  user = null;
		if (group != null && group.length() == 0)  group = null;

		meta.setUnixUser( user );
		meta.setUnixGroup( group );
		meta.setUnixMode( mode );
	}

}
