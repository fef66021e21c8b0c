package com.ibm.uclab.csrepl.exceptions;

/**
 * An attempt has been made to reach an upstream server but it failed (via a
 * network error or because it didn't respond).
 */
public class UpstreamServerUnavailableException extends ServerFailedException
{
	/**
	 * Distinct from UpstreamServerFailedException: here no usable answer came back.
	 */
	private static final long serialVersionUID = 1L ;

	public UpstreamServerUnavailableException() { super() ; }
	public UpstreamServerUnavailableException(String message) { super(message) ; }
	public UpstreamServerUnavailableException(Throwable cause) { super(cause) ; }
	public UpstreamServerUnavailableException(String message, Throwable cause) { super(message, cause) ; }
}
