package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

/**
 * A server refused our credentials (HTTP 401); the REST layer answers 401 in turn.
 */
public class AuthenticationException extends IOException
{
	private static final long serialVersionUID = 1L ;

	/**
	 * As an IOException, it reaches callers through ordinary I/O error handling.
	 */
	public AuthenticationException(String message) { super(message) ; }
}
