package com.ibm.uclab.csrepl.exceptions;

/**
 * The server answered that it is unavailable (HTTP 503).
 */
public class ServerUnavailableException extends ServerFailedException
{
	private static final long serialVersionUID = 1L ;

	/**
	 * Handlers of ServerFailedException also catch this, since it is a subclass.
	 */
	public ServerUnavailableException(String message) { super(message) ; }
}
