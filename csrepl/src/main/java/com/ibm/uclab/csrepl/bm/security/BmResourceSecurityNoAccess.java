/*
 * Denies every blob operation: each can method returns false, and each assert method throws
 * CodestationSecurityException naming the operation and, where one is given, the blob id. start
 * and stop do nothing, so this policy needs no setup.
 */
package com.ibm.uclab.csrepl.bm.security;

import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;

import java.util.UUID;

public class BmResourceSecurityNoAccess implements BmResourceSecurity {


	public BmResourceSecurityNoAccess() { }


	@Override
	public boolean canReadBlob(UUID blobId) {
		return false;
	}


	@Override
	public void assertCanReadBlob(UUID blobId) {
		throw new CodestationSecurityException("Access denied: readBlob: " + blobId);
	}


	@Override
	public boolean canCreateBlob() {
		return false;
	}


	@Override
	public void assertCanCreateBlob() {
		throw new CodestationSecurityException("Access denied: createBlob.");
	}


	@Override
	public boolean canDeleteBlob(UUID blobId) {
		return false;
	}


	@Override
	public void assertCanDeleteBlob(UUID blobId) {
		throw new CodestationSecurityException("Access denied: deleteBlob: " + blobId);
	}


	@Override
	public void start() {  }


	@Override
	public void stop() {  }
}
