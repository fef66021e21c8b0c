/*
 * A checked IOException subtype whose two upstream exceptions extend it, so one catch of this type
 * covers both the failed and the unavailable cases.
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

public class ServerFailedException extends IOException
{
	private static final long serialVersionUID = 1L ;

	public ServerFailedException() { super() ; }
	public ServerFailedException(String message) { super(message) ; }
	public ServerFailedException(Throwable cause) { super(cause) ; }
	public ServerFailedException(String message, Throwable cause) { super(message, cause) ; }
}
