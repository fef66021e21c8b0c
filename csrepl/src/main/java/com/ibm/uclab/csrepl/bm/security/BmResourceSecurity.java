/*
 * Permission checks for reading, creating and deleting blobs, each as a boolean query and an
 * asserting form, plus start and stop lifecycle hooks.
 */
package com.ibm.uclab.csrepl.bm.security;

import java.util.UUID;

public interface BmResourceSecurity {

	boolean canReadBlob(UUID blobId);

	void assertCanReadBlob(UUID blobId);

	boolean canCreateBlob();

	void assertCanCreateBlob();

	boolean canDeleteBlob(UUID blobId);

	void assertCanDeleteBlob(UUID blobId);

	void start();

	void stop();
}
