/*
 * Holds one process-wide ArtifactsResourceSecurity in a static field, and get returns null until
 * set has been called.
 */
package com.ibm.uclab.csrepl.codestation.security;

public class ArtifactsResourceSecurityLookup
{
	private static ArtifactsResourceSecurity security ;

	public synchronized static ArtifactsResourceSecurity get()
	{
		return security ;
	}

	public synchronized static void set(ArtifactsResourceSecurity newSecurity)
	{
		security = newSecurity ;
	}

	/**
	 * The constructor throws, so no instance can be made, even by reflection.
	 */
	private ArtifactsResourceSecurityLookup() { throw new UnsupportedOperationException() ; }
}
