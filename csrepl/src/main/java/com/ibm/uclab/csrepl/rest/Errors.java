/*
 * Builds JAX-RS WebApplicationExceptions whose responses carry a status code, a plain-text body
 * and a nosniff header, and turns client and replication exceptions into them. Every public
 * factory passes its status and message to createException. That method gets a response from
 * initExceptionResponseBuilder and wraps it with the cause. mapException classifies other
 * exceptions: a recognized type makes it throw the matching web exception, and anything else comes
 * back to the caller unchanged.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.exceptions.AuthorizationException;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.ibm.uclab.csrepl.exceptions.CorruptStreamException;
import com.ibm.uclab.csrepl.exceptions.ServerFailedException;
import com.ibm.uclab.csrepl.exceptions.ServerUnavailableException;
import com.ibm.uclab.csrepl.exceptions.UpstreamServerFailedException;
import com.ibm.uclab.csrepl.exceptions.UpstreamServerUnavailableException;
import com.ibm.uclab.csrepl.http.range.ByteContentRange;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.log4j.Logger;

final class Errors {
  private static final Logger log = Logger.getLogger(Errors.class);
  
  static WebApplicationException notFound(String message) {
    return notFound(message, null);
  }
  
  static WebApplicationException notFound(String message, Throwable cause) {
    return createException(Status.NOT_FOUND, message, cause);
  }
  
  static WebApplicationException badRequest(String message) {
    return badRequest(message, null);
  }
  
  static WebApplicationException badRequest(String message, Throwable cause) {
    return createException(Status.BAD_REQUEST, message, cause);
  }
  
  static WebApplicationException serviceUnavailable(String message) {
    return serviceUnavailable(message, null);
  }
  
  static WebApplicationException serviceUnavailable(String message, Throwable cause) {
    return createException(Status.SERVICE_UNAVAILABLE, message, cause);
  }
  
  static WebApplicationException unauthorized(String message) {
    return unauthorized(message, null);
  }
  
  static WebApplicationException unauthorized(String message, Throwable cause) {
    return createException(Status.UNAUTHORIZED, message, cause);
  }
  
  static WebApplicationException forbidden(String message) {
    return forbidden(message, null);
  }
  
  static WebApplicationException forbidden(String message, Throwable cause) {
    return createException(Status.FORBIDDEN, message, cause);
  }
  
  static WebApplicationException internalServerError(String message) {
    return internalServerError(message, null);
  }
  
  static WebApplicationException internalServerError(String message, Throwable cause) {
    return createException(Status.INTERNAL_SERVER_ERROR, message, cause);
  }
  
  static WebApplicationException notImplemented(String message) {
    return notImplemented(message, null);
  }
  
  /**
   * Statuses 501, 502 and 504 are passed as plain ints and go through the int overloads rather
   * than the Status enum ones.
   */
  static WebApplicationException notImplemented(String message, Throwable cause) {
    return createException(501, message, cause);
  }
  
  static WebApplicationException badGateway(String message) {
    return badGateway(message, null);
  }
  
  static WebApplicationException badGateway(String message, Throwable cause) {
    return createException(502, message, cause);
  }
  
  static WebApplicationException gatewayTimeout(String message) {
    return gatewayTimeout(message, null);
  }
  
  static WebApplicationException gatewayTimeout(String message, Throwable cause) {
    return createException(504, message, cause);
  }
  
  /**
   * A 416 response also carries a Content-Range header built from the entity's full length, so the
   * client can learn the valid byte range. The builder is filled in before the response is built,
   * which is why this bypasses the Status/int createException overloads.
   */
  static WebApplicationException requestedRangeNotSatisfiable(String message, long entityLength) {
    ResponseBuilder builder = initExceptionResponseBuilder(416, message);
    builder.header(Headers.CONTENT_RANGE_HEADER, ByteContentRange.forUnsatisfiedRange(entityLength));
    return createException(builder.build(), null);
  }
  
  /**
   * Generic in T so a caller can write "throw Errors.mapException(e)" and keep e's static type
   * when it is returned. WebApplicationExceptions and unrecognized types are returned untouched.
   * Each recognized type is thrown as a web exception, with e attached as the cause and its
   * message added after a fixed prefix.
   */
  static <T extends Throwable> T mapException(T e) {
    // leave specific web app exceptions as is
    if (e instanceof WebApplicationException) {
      return e;
    }
    
    // - unavailable
    if (e instanceof ConnectionPoolTimeoutException) {
      throw serviceUnavailable("Connection pool exhausted: " + e.getMessage(), e);
    }
    
    // - request did not reach the upstream server fast enough
    if (e instanceof ConnectTimeoutException) {
      throw gatewayTimeout("Connection to upstream server timed out: " + e.getMessage(), e);
    }
    
    // - authentication & authorization
    if (e instanceof AuthenticationException) {
      throw unauthorized("Cannot authenticate with peer: " + e.getMessage(), e);
    }
    if (e instanceof AuthorizationException) {
      throw forbidden("Not authorized: " + e.getMessage(), e);
    }
    
    // - network errors
    if (e instanceof ServerUnavailableException) {
      throw gatewayTimeout("Upstream server unavailable: " + e.getMessage(), e);
    }
    if (e instanceof UpstreamServerFailedException) {
      throw badGateway("Upstream server failed: " + e.getMessage(), e);
    }
    if (e instanceof UpstreamServerUnavailableException) {
      throw gatewayTimeout("Upstream server unavailable: " + e.getMessage(), e);
    }
    if (e instanceof ServerFailedException) {
      throw badGateway("Upstream server failed: " + e.getMessage(), e);
    }
    // A corrupt transfer stream is reported as the client's fault (400), not as an upstream
    // failure.
    if (e instanceof CorruptStreamException) {
      throw badRequest("Transfer aborted: " + e.getMessage(), e);
    }
    
    // - unsupported operation
    if (e instanceof UnsupportedOperationException) {
      throw forbidden("Unsupported operation: " + e.getMessage(), e);
    }
    
    // - remaining errors are a threat that must be blocked
    if (e instanceof CodestationSecurityException) {
      throw forbidden(e.getMessage(), e);
    }
    
    return e;
  }
  
  private static WebApplicationException createException(Status status, String message, Throwable cause) {
    return Errors.createException(Errors.initExceptionResponseBuilder(status, message).build(), cause);
  }
  
  private static WebApplicationException createException(int status, String message, Throwable cause) {
    return Errors.createException(Errors.initExceptionResponseBuilder(status, message).build(), cause);
  }
  
  /**
   * The debug log passes the exception itself, so the stack trace shows where the error response
   * was created, even if the exception is later caught and only its response is used. The guard
   * skips the logging call entirely when debug is off.
   */
  private static WebApplicationException createException(Response response, Throwable cause) {
    WebApplicationException e = new WebApplicationException(cause, response);
    if (log.isDebugEnabled()) {
      log.debug("Created WebApplicationException", e);
    }
    return e;
  }
  
  /**
   * This is identical to the int overload apart from taking the Status enum.
   */
  private static ResponseBuilder initExceptionResponseBuilder(Status status, String message) {
    // The message is trimmed and a CRLF is appended, so "  not found \n" becomes "not found\r\n".
    // A null message leaves the entity null and the response has no body.
    if (message != null) {
      message = message.trim() + "\r\n";
    }
    return Response.status(status)
        .type(MediaType.TEXT_PLAIN_TYPE)
        .header(Headers.CONTENT_TYPE_OPTIONS_HEADER, Headers.CONTENT_TYPE_OPTIONS_NOSNIFF)
        .entity(message);
  }
  
  private static ResponseBuilder initExceptionResponseBuilder(int status, String message) {
    if (message != null) {
      message = message.trim() + "\r\n";
    }
    return Response.status(status)
        .type(MediaType.TEXT_PLAIN_TYPE)
        .header(Headers.CONTENT_TYPE_OPTIONS_HEADER, Headers.CONTENT_TYPE_OPTIONS_NOSNIFF)
        .entity(message);
  }
  
  /**
   * Throwing here, not just keeping the constructor private, also stops instantiation through
   * reflection.
   */
  private Errors() {
    throw new UnsupportedOperationException();
  }
}
