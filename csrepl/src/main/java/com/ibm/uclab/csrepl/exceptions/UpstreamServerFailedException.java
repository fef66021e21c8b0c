package com.ibm.uclab.csrepl.exceptions;

/**
 * An attempt has been made to reach an upstream server and the upstream server
 * responded which didn't like what we sent. We probably didn't send the right
 * thing.
 */
public class UpstreamServerFailedException extends ServerFailedException
{
	/**
	 * Distinct from UpstreamServerUnavailableException: here the server did answer.
	 */
	private static final long serialVersionUID = 1L ;

	public UpstreamServerFailedException() { super() ; }
	public UpstreamServerFailedException(String message) { super(message) ; }
	public UpstreamServerFailedException(Throwable cause) { super(cause) ; }
	public UpstreamServerFailedException(String message, Throwable cause) { super(message, cause) ; }
}
