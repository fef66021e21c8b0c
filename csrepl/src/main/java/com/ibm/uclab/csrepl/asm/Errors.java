/*
 * Turns a failed HTTP call into a typed IOException whose message names the artifact set and the
 * request. Callers wrap the method, URL, request and response in a CallResult and pass it to
 * defaultErrorSwitch, which picks a factory by status code. Most factories build their text
 * through formatErrorMessage. When debug logging is on, getErrorMessage reads a plain-text
 * response body and logs it with the status line, which consumes that body.
 */
package com.ibm.uclab.csrepl.asm;

import static org.apache.http.entity.ContentType.TEXT_PLAIN;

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
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

class Errors {
	/**
	 * Holds what the factories need to describe a failed call. The response's status line must be
	 * present, since defaultErrorSwitch and the debug paths read it.
	 */
	static class CallResult {
		final String method;
		final String reqUrl;
		final HttpRequestBase req;
		final HttpResponse res;
		CallResult(String method, String reqUrl, HttpRequestBase req, HttpResponse res) {
			this.method = method;
			this.reqUrl = reqUrl;
			this.req = req;
			this.res = res;
		}
	}
	private static final Logger log = Logger.getLogger(AsmConnectorHttp.class);
	/**
	 * Returns the exception and leaves throwing it to the caller. The explicit cases are checked
	 * first, so 502, 503 and 504 each get their own type. Any other 5xx, such as 500 or 507, goes
	 * to serverFailed, and anything else, such as 400 or 409, goes to unacceptableResponse.
	 */
	static IOException defaultErrorSwitch(UUID artifactSetId, CallResult result) {
		final int status = result.res.getStatusLine().getStatusCode();
		switch (status) {
		case HttpStatus.SC_UNAUTHORIZED:
			return Errors.notAuthenticated(artifactSetId, result);
		case HttpStatus.SC_FORBIDDEN:
			return Errors.notAuthorized(artifactSetId, result);
		case HttpStatus.SC_NOT_FOUND:
			return Errors.notFound(artifactSetId, result);
		case HttpStatus.SC_BAD_GATEWAY:
			return Errors.upstreamServerFailed(artifactSetId, result);
		case HttpStatus.SC_SERVICE_UNAVAILABLE:
			return Errors.serverUnavailable(artifactSetId, result);
		case HttpStatus.SC_GATEWAY_TIMEOUT:
			return Errors.upstreamServerUnavailable(artifactSetId, result);
		default:
			if (status >= 500 && status < 600) {
				return Errors.serverFailed(artifactSetId, result);
			}
			else {
				return Errors.unacceptableResponse(result);
			}
		}
	}
	static ServerFailedException serverFailed(UUID artifactSetId, CallResult result) {
		return new ServerFailedException(formatErrorMessage("Server failed", artifactSetId, result));
	}
	static UpstreamServerFailedException upstreamServerFailed(UUID artifactSetId, CallResult result) {
		return new UpstreamServerFailedException(formatErrorMessage("Upstream server failed", artifactSetId, result));
	}
	static UpstreamServerUnavailableException upstreamServerUnavailable(UUID artifactSetId, CallResult result) {
		return new UpstreamServerUnavailableException(formatErrorMessage("Upstream server unavailable", artifactSetId, result));
	}
	static ServerUnavailableException serverUnavailable(UUID artifactSetId, CallResult result) {
		return new ServerUnavailableException(formatErrorMessage("Server unavailable", artifactSetId, result));
	}
	static AuthenticationException notAuthenticated(UUID artifactSetId, CallResult result) {
		return new AuthenticationException(formatErrorMessage("Authentication failed", artifactSetId, result));
	}
	static AuthorizationException notAuthorized(UUID artifactSetId, CallResult result) {
		return new AuthorizationException(formatErrorMessage("Not authorized", artifactSetId, result));
	}
	static FileNotFoundException notFound(UUID artifactSetId, CallResult result) {
		// The body is read only when debug is on, because reading it consumes the entity stream.
		if (log.isDebugEnabled()) {
			final StatusLine status = result.res.getStatusLine();
			String error = getErrorMessage(result.res);
			if (error == null) {
				error = "";
			}
			else {
				error = ": " + error;
			}
			log.debug(String.format("Request failed with not found: %s %s: %03d %s%s",
					result.method, result.reqUrl,
					status.getStatusCode(), status.getReasonPhrase(),
					error));
		}
		// The returned text leaves out the status and the body; only the debug log carries them.
		return new FileNotFoundException(
				String.format("Artifact set not found: %s%n"
						+ "%s URL: %s",
						artifactSetId,
						result.method, result.reqUrl));
	}
	/**
	 * Unlike the other factories, this always reads the body and puts it in the message, so the
	 * status and any plain-text error reach the caller.
	 */
	static IOException unacceptableResponse(CallResult result) {
		String error = getErrorMessage(result.res);
		if (error == null) {
			error = "";
		}
		else {
			error = ": " + error;
		}
		final StatusLine status = result.res.getStatusLine();
		final String message = String.format("Unacceptable response: %s %s: %03d %s%s",
				result.method, result.reqUrl,
				status.getStatusCode(), status.getReasonPhrase(),
				error);
		log.debug(message);
		return new IOException(message);
	}
	/**
	 * Returns the body only when the entity's media type is text/plain, compared
	 * case-insensitively with parameters such as charset ignored. A missing entity, header or
	 * value, any other type, or a parse or read failure yields null, which callers turn into an
	 * empty suffix.
	 */
	private static String getErrorMessage(HttpResponse res) {
		try {
			final HttpEntity ent = res.getEntity();
			if (ent == null) {
				return null;
			}
			final Header hd = ent.getContentType();
			if (hd == null) {
				return null;
			}
			final String val = hd.getValue();
			if (val == null) {
				return null;
			}
			final ContentType ct = ContentType.parse(val);
			if (ct == null) {
				return null;
			}
			if (!TEXT_PLAIN.getMimeType().equalsIgnoreCase(ct.getMimeType())) {
				return null;
			}
			// For a streaming entity this can read the body only once.
			return EntityUtils.toString(ent);
		}
		catch (ParseException ignored) {}
		catch (IOException ignored) {}
		return null;
	}
	/**
	 * Returns "<message>: <artifactSetId>" and then "<method> URL: <url>" on a second line via %n.
	 */
	private static String formatErrorMessage(String message, UUID artifactSetId, CallResult result) {
		if (log.isDebugEnabled()) {
			final StatusLine status = result.res.getStatusLine();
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
					status.getStatusCode(), status.getReasonPhrase(),
					error));
		}
		return String.format("%s: %s%n"
				+ "%s URL: %s",
				message, artifactSetId,
				result.method, result.reqUrl);
	}
	/**
	 * Throws even when called by reflection, so the class is never instantiated.
	 */
	private Errors() { throw new UnsupportedOperationException(); }
}
