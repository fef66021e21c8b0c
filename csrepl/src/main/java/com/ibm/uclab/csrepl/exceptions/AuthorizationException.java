package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

/**
 * A server accepted our credentials but denied the request (HTTP 403); the REST layer answers 403
 * in turn.
 */
public class AuthorizationException extends IOException
{
	private static final long serialVersionUID = 1L ;

	/**
	 * As an IOException, it reaches callers through ordinary I/O error handling.
	 */
	public AuthorizationException(String message) { super(message) ; }
}
