/*
 * Turns a failed HTTP response into the IOException subtype a caller should throw, chosen by
 * status code, with a message naming the artifact set, method and URL. CallResult bundles one
 * exchange. defaultErrorSwitch dispatches it to the per-status factories, which build their text
 * through formatErrorMessage or, for 404 and unexpected codes, format their own. When debug
 * logging is on, the status line and any plain-text body read by getErrorMessage are logged. The
 * factories only build exceptions; callers throw them.
 */
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.exceptions.AuthorizationException;
import com.ibm.uclab.csrepl.exceptions.ServerFailedException;
import com.ibm.uclab.csrepl.exceptions.ServerUnavailableException;
import com.ibm.uclab.csrepl.exceptions.UpstreamServerFailedException;
import com.ibm.uclab.csrepl.exceptions.UpstreamServerUnavailableException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

class Errors {

	/**
	 * Holds one HTTP exchange; every factory below takes the status line from res and reports
	 * method and reqUrl.
	 */
	static class CallResult {
		final String method;
		final String reqUrl;
		final HttpRequestBase req;
		final HttpResponse res;

		CallResult( String method_, String reqUrl_, HttpRequestBase req_, HttpResponse res_ ) {
			this.method = method_;
			this.reqUrl = reqUrl_;
			this.req = req_;
			this.res = res_;
		}
	}


	private static final Logger log = Logger.getLogger( BmConnectorHttp.class );


	/**
	 * 401, 403 and 404 get their own types, then 502, 503 and 504 are checked, any other code from
	 * 500 to 599 becomes serverFailed, and every remaining code falls to unacceptableResponse,
	 * success and redirect codes included. For example, 500 gives ServerFailedException and 409
	 * gives a plain IOException.
	 */
	static IOException defaultErrorSwitch(UUID artifactSetId, CallResult result) {
		switch (result.res.getStatusLine().getStatusCode()) {
		case 401:
			return notAuthenticated(artifactSetId, result);
		case 403:
			return notAuthorized(artifactSetId, result);
		case 404:
			return notFound(artifactSetId, result);
		default:
			int status = result.res.getStatusLine().getStatusCode();
			if (502 == status) {
				return upstreamServerFailed(artifactSetId, result);
			}
			if (503 == status) {
				return serverUnavailable(artifactSetId, result);
			}
			if (504 == status) {
				return upstreamServerUnavailable(artifactSetId, result);
			}
			// The specific 5xx codes are tested first; reordering would send 502 to 504 into the
			// generic server-failed case.
			if (status >= 500 && status < 600) {
				return serverFailed(artifactSetId, result);
			}
			return unacceptableResponse(result);
		}
	}


	static ServerFailedException serverFailed(UUID artifactSetId, CallResult result) {
		return new ServerFailedException(formatErrorMessage("Server failed", artifactSetId, result));
	}


	static UpstreamServerFailedException upstreamServerFailed(
			UUID artifactSetId, CallResult result) {
		return new UpstreamServerFailedException(
				formatErrorMessage("Upstream server failed", artifactSetId, result));
	}


	static UpstreamServerUnavailableException upstreamServerUnavailable(
			UUID artifactSetId, CallResult result) {
		return new UpstreamServerUnavailableException(
				formatErrorMessage("Upstream server unavailable", artifactSetId, result));
	}


	static ServerUnavailableException serverUnavailable(UUID artifactSetId, CallResult result) {
		return new ServerUnavailableException(
				formatErrorMessage("Server unavailable", artifactSetId, result));
	}


	static AuthenticationException notAuthenticated(UUID artifactSetId, CallResult result) {
		return new AuthenticationException(
				formatErrorMessage("Authentication failed", artifactSetId, result));
	}


	static AuthorizationException notAuthorized(UUID artifactSetId, CallResult result) {
		return new AuthorizationException(
				formatErrorMessage("Not authorized", artifactSetId, result));
	}


	/**
	 * Unlike the other factories, the exception text names only the artifact set, method and URL;
	 * status and body go only to the debug log.
	 */
	static FileNotFoundException notFound(UUID artifactSetId, CallResult result) {
		if (log.isDebugEnabled()) {
			StatusLine status = result.res.getStatusLine();
			String error = getErrorMessage(result.res);
			if (error == null) {
				error = "";
			}
			else {
				error = ": " + error;
			}
			log.debug(String.format("Request failed with not found: %s %s: %03d %s%s",
					result.method, result.reqUrl,
					status.getStatusCode(),
					status.getReasonPhrase(),
					error));
		}

		return new FileNotFoundException(String.format(
				"Artifact set not found: %s%n" + "%s URL: %s",
				artifactSetId, result.method, result.reqUrl));
	}


	/**
	 * Always reads the body and logs at debug level, because this exception's own message carries
	 * the status code, reason and any plain-text body; %03d pads the code to three digits.
	 */
	static IOException unacceptableResponse(CallResult result) {
		String error = getErrorMessage(result.res);
		if (error == null) {
			error = "";
		}
		else {
			error = ": " + error;
		}
		StatusLine status = result.res.getStatusLine();
		String message = String.format("Unacceptable response: %s %s: %03d %s%s",
				result.method, result.reqUrl,
				status.getStatusCode(),
				status.getReasonPhrase(),
				error);

		// We need to produce the exception object but we can use that as an opportunity to log
		// the response status and error for debugging.
		log.debug(message);

		return new IOException(message);
	}


	/**
	 * Returns the body only when the entity declares a text/plain type, in any letter case; a
	 * missing entity, header or value, another type, or a parse or read failure all give null.
	 * Reading the body consumes the entity's content.
	 */
	private static String getErrorMessage(HttpResponse res) {
		try {
			HttpEntity ent = res.getEntity();
			if (ent == null) return null;
			Header hd = ent.getContentType();
			if (hd == null) return null;
			String val = hd.getValue();
			if (val == null) return null;
			ContentType ct = ContentType.parse( val );
			if (ct == null) return null;
			if (! "text/plain".equalsIgnoreCase( ct.getMimeType() )) return null;
			return EntityUtils.toString( ent );
		}
		catch (ParseException e) {  }
		catch (IOException e) {  }
		return null;
	}


	/**
	 * Result reads like "Server failed: <id>", a line break, then "POST URL: <url>". Status and
	 * body are read and logged only when debug is enabled.
	 */
	private static String formatErrorMessage(
			String message, UUID artifactSetId, CallResult result) {
		if (log.isDebugEnabled()) {
			StatusLine status = result.res.getStatusLine();
			String error = getErrorMessage(result.res);
			if (error == null) {
				error = "";
			}
			else {
				error = ": " + error;
			}
			log.debug(String.format("Request failed: %s: %s %s: %03d %s%s",
					message,
					result.method, result.reqUrl,
					status.getStatusCode(),
					status.getReasonPhrase(),
					error));
		}

		return String.format("%s: %s%n" + "%s URL: %s",
				message, artifactSetId, result.method, result.reqUrl);
	}


	/**
	 * No instances; every member is static.
	 */
	private Errors()  { throw new UnsupportedOperationException(); }
}
