/*
 * Unchecked exception for denied access, so assert-style checks can throw it from methods with no
 * throws clause; the constructors pass straight to RuntimeException.
 */
package com.ibm.uclab.csrepl.exceptions;

public class CodestationSecurityException extends RuntimeException
{
	private static final long serialVersionUID = 1L ;

	public CodestationSecurityException() { super() ; }
	public CodestationSecurityException(String message) { super(message) ; }
	public CodestationSecurityException(Throwable cause) { super(cause) ; }
	public CodestationSecurityException(String message, Throwable cause) { super(message, cause) ; }
}
