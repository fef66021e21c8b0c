/*
 * Declares the permission checks on artifact sets, keyed by set UUID: each can-method answers yes
 * or no, and its assert twin is for callers that want a throw instead, plus start and stop hooks.
 */
package com.ibm.uclab.csrepl.codestation.security;

import java.util.UUID;

public interface ArtifactsResourceSecurity
{
	void start() ;
	void stop() ;
	boolean canCreateArtifacts(UUID artifactSetId) ;
	void assertCanCreateArtifacts(UUID artifactSetId) ;
	boolean canDeleteArtifacts(UUID artifactSetId) ;
	void assertCanDeleteArtifacts(UUID artifactSetId) ;
	boolean canReadArtifacts(UUID artifactSetId) ;
	void assertCanReadArtifacts(UUID artifactSetId) ;
	boolean canUpdateArtifacts(UUID artifactSetId) ;
	void assertCanUpdateArtifacts(UUID artifactSetId) ;
}
