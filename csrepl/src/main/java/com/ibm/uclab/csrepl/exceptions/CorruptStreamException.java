/*
 * A checked IOException subtype with the four standard constructors, so it must be caught or
 * declared, and any IOException handler also catches it.
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

public class CorruptStreamException extends IOException
{
	private static final long serialVersionUID = 1L ;

	public CorruptStreamException() { super() ; }
	public CorruptStreamException(String message) { super(message) ; }
	public CorruptStreamException(Throwable cause) { super(cause) ; }
	public CorruptStreamException(String message, Throwable cause) { super(message, cause) ; }
}
