/*
 * Turns a non-200 reply from a client call into the exception the caller should throw.
 * defaultErrorSwitch picks a factory by status code, and each factory builds a message naming the
 * artifact set, method and URL. At debug level the reply's status and any plain-text body are
 * logged as well. Nothing here throws; every factory returns the exception.
 */
package com.ibm.uclab.csrepl.client;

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
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

class Errors {
    /**
     * Logs under the client's category so these messages appear with the client's own.
     */
    private final static Logger log = Logger.getLogger(CodestationClient.class);
    
    
    /**
     * Example: 401 gives AuthenticationException, 404 gives FileNotFoundException, 504 gives
     * UpstreamServerUnavailableException, 500 gives ServerFailedException, and 302 or 400 give a
     * plain IOException.
     */
    static IOException defaultErrorSwitch(UUID artifactSetId, CallResult result) {
        int status = result.res.getStatusLine().getStatusCode();
        
        switch (status) {
        case HttpStatus.SC_UNAUTHORIZED:
            return notAuthenticated(artifactSetId, result);
        case HttpStatus.SC_FORBIDDEN:
            return notAuthorized(artifactSetId, result);
        case HttpStatus.SC_NOT_FOUND:
            return notFound(artifactSetId, result);
        case HttpStatus.SC_SERVICE_UNAVAILABLE:
            return serverUnavailable(artifactSetId, result);
        case HttpStatus.SC_BAD_GATEWAY:
            return upstreamServerFailed(artifactSetId, result);
        case HttpStatus.SC_GATEWAY_TIMEOUT:
            return upstreamServerUnavailable(artifactSetId, result);
        default:
            // Any 5xx status not matched above, such as 500 or 501, is reported as a generic
            // server failure; 502, 503 and 504 have their own cases.
            if (status >= 500 && status < 600) {
                return serverFailed(artifactSetId, result);
            }
            
            return unacceptableResponse(result);
        }
    }
    
    
    static ServerFailedException serverFailed(UUID artifactSetId, CallResult result) {
        return new ServerFailedException(formatErrorMessage(
            "Server failed", artifactSetId, result));
    }
    
    
    static UpstreamServerFailedException upstreamServerFailed(UUID artifactSetId, CallResult result) {
        return new UpstreamServerFailedException(formatErrorMessage(
            "Upstream server failed", artifactSetId, result));
    }
    
    
    static UpstreamServerUnavailableException upstreamServerUnavailable(UUID artifactSetId, CallResult result) {
        return new UpstreamServerUnavailableException(formatErrorMessage(
            "Upstream server unavailable", artifactSetId, result));
    }
    
    
    static ServerUnavailableException serverUnavailable(UUID artifactSetId, CallResult result) {
        return new ServerUnavailableException(formatErrorMessage(
            "Server unavailable", artifactSetId, result));
    }
    
    
    static AuthenticationException notAuthenticated(UUID artifactSetId, CallResult result) {
        return new AuthenticationException(formatErrorMessage(
            "Authentication failed", artifactSetId, result));
    }
    
    
    static AuthorizationException notAuthorized(UUID artifactSetId, CallResult result) {
        return new AuthorizationException(formatErrorMessage(
            "Not authorized", artifactSetId, result));
    }
    
    
    /**
     * Builds its own message instead of using formatErrorMessage, and reads the body only when
     * debug logging is on.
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
            
            log.debug(String.format(
                "Request failed with not found:"
                    + " %s %s: %03d %s%s",
                    result.method,
                    result.reqUrl,
                    status.getStatusCode(),
                    status.getReasonPhrase(),
                    error));
        }
        
        // %n puts the method and URL on a second line with the platform's line separator.
        return new FileNotFoundException(String.format(
            "Artifact set not found: %s%n"
                + "%s URL: %s",
                artifactSetId,
                result.method,
                result.reqUrl));
    }
    
    
    /**
     * Unlike the other factories, it always reads a plain-text body and puts it in the exception
     * message.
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
        
        String message = String.format(
            "Unacceptable response: %s %s: %03d %s%s",
            result.method,
            result.reqUrl,
            status.getStatusCode(),
            status.getReasonPhrase(),
            error);
        
        log.debug(message);
        
        return new IOException(message);
    }
    
    
    /**
     * Returns the body only when it is text/plain; a missing entity or header, or a parse or read
     * failure, gives null, so building an error never throws from here. Reading the body consumes
     * the entity.
     */
    private static String getErrorMessage(HttpResponse res) {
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
            
            if (!("text/plain".equalsIgnoreCase(ct.getMimeType()))) {
                return null;
            }
            
            return EntityUtils.toString(ent);
        }
        catch (ParseException ex) {
            return null;
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    
    /**
     * The body is read only for the debug log; the returned message never includes it. Example:
     * "Server failed: <id>" followed by "GET URL: <url>" on the next line.
     */
    private static String formatErrorMessage(String message, UUID artifactSetId, CallResult result) {
        if (log.isDebugEnabled()) {
            StatusLine status = result.res.getStatusLine();
            String error = getErrorMessage(result.res);
            
            if (error == null) {
                error = "";
            }
            else {
                error = ": " + error;
            }
            
            log.debug(String.format(
                "Request failed: %s: %s %s: %03d %s%s",
                message,
                result.method,
                result.reqUrl,
                status.getStatusCode(),
                status.getReasonPhrase(),
                error));
        }
        
        return String.format("%s: %s%n"
            + "%s URL: %s",
            message,
            artifactSetId,
            result.method,
            result.reqUrl);
    }
    
    
    /**
     * Throws so that no instance can be made, even through reflection.
     */
    private Errors() {
        throw new UnsupportedOperationException();
    }
}
