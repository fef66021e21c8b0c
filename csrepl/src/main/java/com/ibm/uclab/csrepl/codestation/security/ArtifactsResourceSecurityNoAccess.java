/*
 * Denies every artifact-set permission: each can-method returns false, and each assert-method
 * throws CodestationSecurityException naming the operation and the set id. A caller that asserts
 * before acting therefore never proceeds, whatever id it passes.
 */
package com.ibm.uclab.csrepl.codestation.security;

import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;

import java.util.UUID;

public class ArtifactsResourceSecurityNoAccess implements ArtifactsResourceSecurity
{
	/**
	 * Both lifecycle hooks do nothing, since this class holds no state to set up or release.
	 */
	@Override
	public void start() {}
	@Override
	public void stop() {}

	@Override
	public boolean canCreateArtifacts(UUID artifactSetId)
	{
		return false ;
	}

	@Override
	public void assertCanCreateArtifacts(UUID artifactSetId)
	{
		// The id is concatenated into the message, so a null id shows as the text null rather than
		// failing.
		throw new CodestationSecurityException("Access denied: createArtifactSet: " + artifactSetId) ;
	}

	@Override
	public boolean canDeleteArtifacts(UUID artifactSetId)
	{
		return false ;
	}

	@Override
	public void assertCanDeleteArtifacts(UUID artifactSetId)
	{
		throw new CodestationSecurityException("Access denied: deleteArtifactSet: " + artifactSetId) ;
	}

	@Override
	public boolean canReadArtifacts(UUID artifactSetId)
	{
		return false ;
	}

	@Override
	public void assertCanReadArtifacts(UUID artifactSetId)
	{
		throw new CodestationSecurityException("Access denied: readArtifactSet: " + artifactSetId) ;
	}

	@Override
	public boolean canUpdateArtifacts(UUID artifactSetId)
	{
		return false ;
	}

	@Override
	public void assertCanUpdateArtifacts(UUID artifactSetId)
	{
		throw new CodestationSecurityException("Access denied: updateArtifactSet: " + artifactSetId) ;
	}
}
